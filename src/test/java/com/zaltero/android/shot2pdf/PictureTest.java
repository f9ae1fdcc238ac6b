/*
 * Drives PictureToPDFActivity under Robolectric, opened with an intent that carries a picture path
 * under the extra named by filePathString. Before each test a 200×150 green JPEG is written to
 * external storage. The tests read the bitmap the ImageView shows to check scaling and turning,
 * and tap the tab bar by coordinates. They wait with waitFor for work done off the main thread and
 * reopen the PDFs made with PDFBox.
 */
package com.zaltero.android.shot2pdf;

import static com.zaltero.android.shot2pdf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    private File picture;

    @Before
    public void writePicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picture = TestSupport.writePicture(new File(Environment.getExternalStorageDirectory(), "photo.jpg"),
                200, 150, Color.GREEN, Bitmap.CompressFormat.JPEG);
    }

    private PictureToPDFActivity open(File file) {
        Intent intent = new Intent().putExtra(string(R.string.filePathString), file.getPath());
        // setup() runs create through resume, so the picture is already shown when the test acts.
        return Robolectric.buildActivity(PictureToPDFActivity.class, intent).setup().get();
    }

    private static Bitmap shown(Activity activity) {
        // Assumes the ImageView holds a BitmapDrawable; its bitmap size is the scaled or turned
        // size the screen produced.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pictureView)).getDrawable()).getBitmap();
    }

    /** The tab bar is 480 wide with four tabs: to PDF, turn left, turn right, save and share. */
    private static void tapTab(Activity activity, int tab) {
        // Middle of each 120 px tab, so tab 3 (save and share) gives x = 420.
        tap(activity.findViewById(R.id.tabView), 120 * tab + 60, 30);
    }

    @Test
    public void showsThePictureAndLargeFilesAtAQuarter() throws Exception {
        // The small picture is shown at its own width.
        assertEquals(200, shown(open(picture)).getWidth());

        Bitmap noise = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
        // Seeded random pixels barely compress, so the PNG is over 1 MB and the same size on every
        // run.
        int[] pixels = new Random(1).ints(1200 * 1000).toArray();
        noise.setPixels(pixels, 0, 1200, 0, 0, 1200, 1000);
        File large = new File(picture.getParent(), "large.png");
        try (FileOutputStream out = new FileOutputStream(large)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(large.length() > 1024 * 1024);
        Bitmap quarter = shown(open(large));
        // Over 1 MB the picture is shown at a quarter per side: 1200/4 = 300 by 1000/4 = 250.
        assertEquals(300, quarter.getWidth());
        assertEquals(250, quarter.getHeight());
    }

    @Test
    public void turnsRightAndLeft() {
        PictureToPDFActivity screen = open(picture);
        tapTab(screen, 2);
        // Turning right swaps the sides to 150×200; two left turns give 200×150 and then 150×200
        // again, and a third gives 200 wide.
        assertEquals(150, shown(screen).getWidth());
        assertEquals(200, shown(screen).getHeight());
        tapTab(screen, 1);
        tapTab(screen, 1);
        assertEquals(150, shown(screen).getWidth());
        tapTab(screen, 1);
        assertEquals(200, shown(screen).getWidth());
    }

    @Test
    public void makesAWatermarkedPdfAndOpensTheList() throws Exception {
        // The PDF is made twice from the same picture, and the second one gets the (1) suffix
        // instead of overwriting photo.pdf.
        for (String name : new String[] {"photo.pdf", "photo(1).pdf"}) {
            PictureToPDFActivity screen = open(picture);
            tapTab(screen, 0);
            // The PDF is built off the main thread, and the started list screen marks the end.
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertEquals(PDFListViewActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

            try (PDDocument pdf = Loader.loadPDF(new File(appDir(R.string.pdfDirString), name))) {
                assertEquals(1, pdf.getNumberOfPages());
                PDPage page = pdf.getPage(0);
                PDImageXObject image = (PDImageXObject) page.getResources()
                        .getXObject(page.getResources().getXObjectNames().iterator().next());
                assertEquals(200, image.getWidth());
                int pixel = image.getImage().getRGB(100, 75);
                // The centre pixel (100, 75) must still be green: green above 200, red below 50.
                assertTrue(((pixel >> 8) & 0xFF) > 200 && ((pixel >> 16) & 0xFF) < 50);
                // The watermark is a link annotation with the watermark text and a URI action to
                // the mobile URL.
                PDAnnotationLink link = (PDAnnotationLink) page.getAnnotations().get(0);
                assertEquals(string(R.string.waterString), link.getContents());
                assertEquals(string(R.string.mobileUrlString), ((PDActionURI) link.getAction()).getURI());
            }
        }
    }

    @Test
    public void savesToTheAlbumAndShares() throws Exception {
        PictureToPDFActivity screen = open(picture);
        tapTab(screen, 3);
        // Item 0 of the save-and-share menu saves to the album folder.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> string(R.string.saveSuccessString).equals(ShadowToast.getTextOfLatestToast()));
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(new File(appDir(R.string.picDirString), "photo.png"))) {
            in.read(header);
        }
        // Bytes 1–3 of a PNG file read PNG, so the album copy is written as PNG under photo.png
        // even though the source is a JPEG.
        assertEquals("PNG", new String(header, 1, 3));

        tapTab(screen, 3);
        // Item 1 shares the original file through a chooser around ACTION_SEND.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // gone.jpg was never written, so sharing it starts nothing.
        PictureToPDFActivity gone = open(new File(picture.getParent(), "gone.jpg"));
        tapTab(gone, 3);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void homeButtonClosesWithTheHomeResultAndTheAdHasNoBrowserAndCloses() {
        settings().edit().putBoolean(string(R.string.isSignInString), true).commit();
        PictureToPDFActivity screen = open(picture);
        View ad = screen.findViewById(R.id.pdfAdImageView);
        // startActivity now throws for intents that nothing resolves, so the ad's link fails and
        // the failure toast shows.
        shadowOf(screen.getApplication()).checkActivities(true);
        ad.performClick();
        assertEquals(string(R.string.openLinkFailString), ShadowToast.getTextOfLatestToast());
        View close = screen.findViewById(R.id.pdfAdCancelBtn);
        assertTrue(close.isShown());
        // (10, 10) lies inside the close button.
        tap(close, 10, 10);
        tapTab(screen, 2); // the turned picture lays the screen out again
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs tasks one at a time, capped at 1000, so a looper that keeps getting new work fails
        // the assert below instead of hanging.
        for (int task = 0; task < 1000 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        assertFalse(ad.isShown() || close.isShown());
        // Height 0 means the ad is taken out of the layout, not just hidden.
        assertEquals(0, ad.getHeight());
        screen.findViewById(R.id.homeButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(string(R.string.isHomeString), false));
    }
}
