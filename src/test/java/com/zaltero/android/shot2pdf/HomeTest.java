/*
 * Robolectric tests of the home screen, PDF_CameraActivity, and its drawn HomeControlView panel.
 * Before each test, storage is mounted and the screen is created; tests tap panel coordinates to
 * reach the camera, the picture picker, the cloud list, the PDF list and About. Because the first
 * run also starts the help screen, most tests first take that intent off the queue, so the next
 * started intent is the one the tap caused. Further tests cover the ad, the repaint threads and
 * the back key.
 */
package com.zaltero.android.shot2pdf;

import static com.zaltero.android.shot2pdf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaltero.android.shot2pdf.pdfview.HomeButtonView;
import com.zaltero.android.shot2pdf.pdfview.HomeControlView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Kept so that tests can save instance state from the screen and destroy it.
     */
    private ActivityController<PDF_CameraActivity> homeScreen;
    private PDF_CameraActivity home;
    private HomeControlView panel;

    @Before
    public void startHome() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        homeScreen = Robolectric.buildActivity(PDF_CameraActivity.class).setup();
        home = homeScreen.get();
        panel = home.findViewById(R.id.homeSelectView);
    }

    /** The panel is 400x550 on a 480x800 screen: buttons are 96 high from y 110, the icons sit in the bottom margin. */
    private void tapButton(int index) {
        // x 200 is the panel's centre, and y is the middle of button index. The first button's
        // middle is 110 + 48 = 158, and each button sits 96 + 20 = 116 lower; for example, index 2
        // is tapped at y 390.
        tap(panel, 200, 158 + 116 * index);
    }

    private File pickPicture(File picture) {
        // Button 1 asks for any image through ACTION_GET_CONTENT. The picture is returned to the
        // screen as a file Uri.
        tapButton(1);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }

    @Test
    public void opensThePanelAndHelpOnlyOnTheFirstRun() {
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(400, panel.getWidth());
        assertTrue(home.findViewById(R.id.homeAdImageView).isShown());
        // On the first run the screen opens help. Creating HelpViewActivity stores the has-used
        // flag, so a second home screen starts nothing.
        assertEquals(HelpViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(HelpViewActivity.class).setup();
        PDF_CameraActivity again = Robolectric.buildActivity(PDF_CameraActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void cameraShotOpensThePictureScreen() throws Exception {
        shadowOf(home).getNextStartedActivity();
        tapButton(0);
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(appDir(R.string.picDirString), photo.getParentFile());
        // A cancelled shot with an empty output file starts nothing. Once real JPEG data is
        // written, an OK result opens PictureToPDFActivity with the photo's path.
        photo.createNewFile(); // the empty file the platform makes for EXTRA_OUTPUT
        shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        writePicture(photo, 64, 48, Color.BLUE, Bitmap.CompressFormat.JPEG);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Intent picture = shadowOf(home).getNextStartedActivity();
        assertEquals(PictureToPDFActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(photo.getPath(), picture.getStringExtra(string(R.string.filePathString)));

        tapButton(0);
        Intent second = shadowOf(home).getNextStartedActivity();
        Bundle state = new Bundle();
        // The screen is recreated from saved state after the static path is cleared. The camera
        // result still resolves to the second photo's path, so the path must survive through the
        // saved Bundle.
        homeScreen.saveInstanceState(state);
        PDF_CameraActivity.mCameraPicPath = null; // the process ended while the camera was in front
        PDF_CameraActivity restarted = Robolectric.buildActivity(PDF_CameraActivity.class).setup(state).get();
        // Discards the intent the restarted screen starts on creation.
        shadowOf(restarted).getNextStartedActivity();
        File secondPhoto = new File(((Uri) second.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePicture(secondPhoto, 64, 48, Color.RED, Bitmap.CompressFormat.JPEG);
        shadowOf(restarted).receiveResult(second, Activity.RESULT_OK, null);
        assertEquals(secondPhoto.getPath(),
                shadowOf(restarted).getNextStartedActivity().getStringExtra(string(R.string.filePathString)));
    }

    @Test
    public void pickedPicturesAreCheckedByExtensionAndHeader() throws Exception {
        shadowOf(home).getNextStartedActivity();
        File dir = home.getCacheDir();
        // Both a JPEG and a PNG are accepted and passed on by their path.
        for (String name : new String[] {"a.jpg", "b.png"}) {
            File picture = pickPicture(writePicture(new File(dir, name), 40, 30, Color.RED,
                    name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(PictureToPDFActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(picture.getPath(), new File(started.getStringExtra(string(R.string.filePathString))).getPath());
        }

        File text = new File(dir, "notes.txt");
        new FileOutputStream(text).close();
        // A .txt file is refused by its extension, with the format error toast.
        pickPicture(text);
        assertEquals(string(R.string.fileFormatErrorString), ShadowToast.getTextOfLatestToast());

        File fake = new File(dir, "fake.jpg");
        try (FileOutputStream out = new FileOutputStream(fake)) {
            out.write("not a picture".getBytes());
        }
        // A .jpg file holding text passes the extension check but fails to open, so only the
        // open-failed toast appears and nothing starts.
        pickPicture(fake);
        assertEquals(string(R.string.openFaildString), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void drawnIconsOpenThePdfListAndAbout() {
        shadowOf(home).getNextStartedActivity();
        // The icons sit in the bottom margin of the 550 px panel, at the left for the PDF list and
        // at the right for About. y 100 is above the first button, which starts at 110, so that
        // tap does nothing.
        tap(panel, 35, 505);
        assertEquals(PDFListViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(panel, 365, 505);
        assertEquals(AboutViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(panel, 200, 100);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void adOpensNoBrowserHereAndClosesOnlyWhenSignedIn() {
        View ad = home.findViewById(R.id.homeAdImageView);
        View close = home.findViewById(R.id.homeAdCancelBtn);
        // Makes Robolectric fail a start whose intent no activity resolves, so the ad's link fails
        // and shows the toast.
        shadowOf(home.getApplication()).checkActivities(true);
        ad.performClick();
        assertEquals(string(R.string.openLinkFailString), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, close.getVisibility());

        settings().edit().putBoolean(string(R.string.isSignInString), true).commit();
        // The close button stays hidden until the sign-in flag is set, and onResume reads the flag
        // again.
        home.onResume();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.INVISIBLE, ad.getVisibility());
    }

    @Test
    public void onDemandButtonOpensTheCloudList() {
        shadowOf(home).getNextStartedActivity();
        // Button 2 starts the cloud list for a result.
        tapButton(2);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OnDemandListViewActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    /** The threads that repaint the drawn panels, tabs and buttons. */
    private static int repaintThreads() {
        // Counts matching stack frames, not threads, so a thread with two run frames from pdfview
        // classes counts twice.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.zaltero.android.shot2pdf.pdfview.") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void drawnViewsStopRepaintingWhenTheirScreensClose() throws Exception {
        // The baseline already includes the home panel's own repaint thread.
        int before = repaintThreads();
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(new HomeButtonView(home, null));
        ActivityController<PictureToPDFActivity> pictureScreen = Robolectric.buildActivity(PictureToPDFActivity.class,
                new Intent().putExtra(string(R.string.filePathString), "/no-picture.jpg")).setup();
        // The added HomeButtonView and the picture screen each start one thread.
        waitFor(() -> repaintThreads() == before + 2);
        homeScreen.destroy();
        pictureScreen.destroy();
        // Destroying both screens also stops the threads of views inside them, including the
        // button view added to the home screen's content.
        waitFor(() -> repaintThreads() == before - 1); // the home panel's thread was running before
    }

    @Test
    public void backEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        final int[] status = {-1};
        // The manager turns System.exit into a SecurityException that records the exit code, so
        // the JVM running the test keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // status starts at -1, so 0 here proves the back key called exit with status 0.
        assertEquals(0, status[0]);
    }
}
