/*
 * Drives the PDF list screen under Robolectric against three real PDFs that the app's Picture2PDF
 * writes before each test, each a single solid-color picture page with the link watermark. Each
 * test opens PDFListViewActivity with openList and acts on it through item clicks, long presses,
 * tab taps by coordinate and the name dialog. It then checks the files in dir, the adapter's rows,
 * toasts and started intents. Row views exist only after idle() has run the main looper and laid
 * the ListView out, so idle must follow any change to the list before clickRow or getChildAt is
 * used. Merged and de-watermarked files are reopened with PDFBox to check page order, colors and
 * link annotations.
 */
package com.zaltero.android.shot2pdf;

import static com.zaltero.android.shot2pdf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter;
import com.zaltero.android.shot2pdf.picture2pdf.Picture2PDF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfListTest {
    /**
     * Index i is the color of the i-th file written in writePdfs; the list shows the files
     * reversed, newest first, which is why the watermark test reads COLORS[2 - i].
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * The app's PDF folder from appDir; every file the tests create or check is in it.
     */
    private File dir;
    private PDFListViewActivity list;
    private ListView rows;

    /** red.pdf, green.pdf and blue.pdf, one picture page each with the link watermark, blue the newest. */
    @Before
    public void writePdfs() {
        // Comes first because the PDF folder lies under the external storage directory, which is
        // reported here as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = appDir(R.string.pdfDirString);
        String[] names = {"red", "green", "blue"};
        for (int i = 0; i < 3; i++) {
            // 40×30 pixels, so pageColor's sample point (20, 15) is the centre of the picture.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            Picture2PDF pdf = new Picture2PDF();
            // The picture page comes first, then the watermark link whose text the merge test
            // compares with waterString, then the file is written and the builder released.
            pdf.addPicture2PDF(bitmap);
            pdf.insertURLWater2PDF(string(R.string.waterString), string(R.string.mobileUrlString));
            File file = new File(dir, names[i] + ".pdf");
            pdf.createPDFFile(file.getPath());
            pdf.releaseResource();
            // Modification times are one minute apart, with red oldest and blue newest, so
            // newest-first sorting gives blue, green, red; the fixed base keeps the date text
            // checked in the first test stable.
            file.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
    }

    private void openList() {
        // setup() takes the activity through create, start and resume; a second openList in one
        // test builds a new screen that rereads the folder.
        list = Robolectric.buildActivity(PDFListViewActivity.class).setup().get();
        rows = list.findViewById(R.id.listView);
        idle();
    }

    private void idle() {
        // ListView creates row views only during layout, so getChildAt returns null until this
        // measure and layout; 480×600 holds all three rows, which keeps child index equal to
        // adapter position.
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 600);
    }

    private void clickRow(int position) {
        // The position serves as both child index and adapter position, which holds only because
        // the list is never scrolled.
        rows.performItemClick(rows.getChildAt(position), position, 0);
    }

    /** The bottom tabs, 120 px each: share, merge, rename, delete. */
    private void tapTab(int tab) {
        // Aims at the middle of the tab, so tab 2 (rename) gives x = 120·2 + 60 = 300; the idle
        // lets the mode switch relayout the list.
        tap(list.findViewById(R.id.pdfListBtnTab), 120 * tab + 60, 25);
        idle();
    }

    private AlertDialog nameDialog(String name) {
        // Assumes the latest dialog's view is a bare EditText; callers check isAttachedToWindow on
        // the returned dialog to tell a refused name, which keeps it open, from an accepted one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static int pageColor(PDPage page) throws Exception {
        PDImageXObject image = (PDImageXObject) page.getResources()
                .getXObject(page.getResources().getXObjectNames().iterator().next());
        // getRGB gives ARGB, and the OR sets the alpha byte to full.
        return image.getImage().getRGB(20, 15) | 0xFF000000;
    }

    private static boolean near(int color, int expected) {
        // Compares blue (shift 0), green (8) and red (16) within 40 each and ignores alpha; for
        // example, 0xFFF01010 differs from red by 15, 16 and 16, so it counts as near.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((color >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void listsPdfsNewestFirstWithDateAndSize() throws Exception {
        // Not a PDF, so the three-name list below also shows that other files are left out.
        new File(dir, "notes.txt").createNewFile();
        openList();
        assertEquals(Arrays.asList("blue.pdf", "green.pdf", "red.pdf"), names(rows));
        // Row 2 is red.pdf, and mClildText2 holds its formatted modification date, two spaces,
        // then the size ending in Byte.
        String info = ((FileListAdapter.ListItemData) rows.getAdapter().getItem(2)).mClildText2;
        assertTrue(info, info.startsWith("Tue, Nov 14, 2023  ") && info.endsWith("Byte"));
        assertEquals(string(R.string.pdfListString), ((TextView) list.findViewById(R.id.titleTextView)).getText());

        // Empties the folder and reopens, so the empty case is checked on a fresh load: no rows
        // and the empty-list toast.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        openList();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(string(R.string.listIsEmptyString), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensAViewerOrAsksForOne() {
        openList();
        // Outside any tab mode a tap opens the file: row 1, green.pdf, goes out as ACTION_VIEW
        // with the PDF type and a file Uri.
        clickRow(1);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(dir, "green.pdf")), view.getData());

        // From here on, startActivity throws when no activity resolves the intent, and none does,
        // so the same tap must fall back to the dialog asking to set up a PDF reader.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(1);
        assertEquals(string(R.string.setupPDFReadString), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void longPressSharesRenamesAndDeletes() {
        openList();
        // Real touch events are used, so the assert below also shows the long press did not count
        // as a tap that opens the viewer.
        longPress(rows, 240, rows.getChildAt(0).getTop() + 10);
        assertNull(shadowOf(list).peekNextStartedActivity());
        // Item 0 shares the pressed file, blue.pdf, through a chooser wrapping
        // ACTION_SEND_MULTIPLE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Uri.fromFile(new File(dir, "blue.pdf")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        // Later long presses call the listener directly and skip the touch timing; item 1 renames
        // row 0 through the name dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        nameDialog("navy");
        assertTrue(new File(dir, "navy.pdf").exists());
        assertEquals("navy.pdf", names(rows).get(0));

        // Item 2 deletes row 2, red.pdf, with no further confirmation, and the file and the row go
        // together.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(new File(dir, "red.pdf").exists());
        assertEquals(Arrays.asList("navy.pdf", "green.pdf"), names(rows));
    }

    @Test
    public void shareTabSendsTheTickedFiles() {
        openList();
        // In share mode a row tap ticks the row instead of opening it, and the button label counts
        // the ticks; sharing with nothing ticked only toasts.
        tapTab(0);
        Button share = list.findViewById(R.id.shareButton);
        share.performClick();
        assertEquals("Please select files!", ShadowToast.getTextOfLatestToast());
        clickRow(0);
        clickRow(2);
        assertEquals(string(R.string.shareString) + "(2)", share.getText().toString());
        share.performClick();
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Stream Uris follow list order: row 0 (blue), then row 2 (red).
        assertEquals(Arrays.asList(Uri.fromFile(new File(dir, "blue.pdf")), Uri.fromFile(new File(dir, "red.pdf"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameFiltersTheNameAndKeepsTheDialogForATakenName() {
        openList();
        tapTab(2);
        // In rename mode the tap opens the name dialog, prefilled with the name without .pdf.
        clickRow(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("blue", edit.getText().toString());
        // The input filter drops these characters, so the text stays blue.
        edit.getText().insert(4, ":");
        edit.getText().insert(4, "?*");
        assertEquals("blue", edit.getText().toString());
        // Inserting 55 digits into 4 characters would make 59, and the text is cut to 50.
        edit.getText().insert(4, "0123456789012345678901234567890123456789012345678901234");
        assertEquals(50, edit.getText().length());

        // A name already in the folder is refused: the dialog stays attached, a toast says so and
        // blue.pdf is left alone.
        nameDialog("green");
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals(string(R.string.fileExistString), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "blue.pdf").exists());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blue.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.child_text1)).getText().toString());

        clickRow(0);
        // Outer spaces are trimmed and the inner one kept, and the accepted name closes the
        // dialog.
        dialog = nameDialog("  sky blue  ");
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(new File(dir, "sky blue.pdf").exists());
        assertFalse(new File(dir, "blue.pdf").exists());
        idle();
        assertEquals("sky blue.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.child_text1)).getText().toString());
    }

    @Test
    public void deleteTabDeletesTheTickedFiles() {
        openList();
        tapTab(3);
        clickRow(1);
        clickRow(2);
        Button delete = list.findViewById(R.id.deleteButton);
        assertEquals(string(R.string.deleteString) + "(2)", delete.getText().toString());
        // Deletes at once without a confirming dialog, and the list shrinks to blue.pdf.
        delete.performClick();
        assertEquals(Arrays.asList("blue.pdf"), names(rows));
        assertFalse(new File(dir, "green.pdf").exists());
        assertFalse(new File(dir, "red.pdf").exists());
    }

    @Test
    public void mergesInTapOrderWithTheWatermark() throws Exception {
        openList();
        tapTab(1);
        Button merge = list.findViewById(R.id.mergerButton);
        // Row 2 (red) is ticked first; merging only one file is refused with a toast.
        clickRow(2);
        merge.performClick();
        assertEquals(string(R.string.mergerSelectString), ShadowToast.getTextOfLatestToast());
        clickRow(0);
        clickRow(1);
        // Row 0 (blue) was ticked second, so its index label shows 2; the merge order is tap
        // order: red, blue, green.
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.list_selectIndexText)).getText().toString());
        assertEquals(string(R.string.mergerString) + "(3)", merge.getText().toString());
        merge.performClick();
        // red is taken, so the dialog stays open and asks again; all is then accepted.
        AlertDialog dialog = nameDialog("red");
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals(string(R.string.fileExistString), ShadowToast.getTextOfLatestToast());
        nameDialog("all");
        // The merge finishes off the main thread, so waitFor pumps the looper until the new file
        // appears as a fourth row.
        waitFor(() -> names(rows).size() == 4);
        assertEquals("all.pdf", names(rows).get(0));

        try (PDDocument pdf = Loader.loadPDF(new File(dir, "all.pdf"))) {
            assertEquals(3, pdf.getNumberOfPages());
            int[] expected = {Color.RED, Color.BLUE, Color.GREEN};
            for (int i = 0; i < 3; i++) {
                assertTrue(near(pageColor(pdf.getPage(i)), expected[i]));
                // Each merged page keeps exactly one link annotation, so merging watermarked files
                // does not add a second watermark.
                assertEquals(1, pdf.getPage(i).getAnnotations().size());
                assertEquals(string(R.string.waterString),
                        ((PDAnnotationLink) pdf.getPage(i).getAnnotations().get(0)).getContents());
            }
        }
    }

    @Test
    public void removesTheWatermarkWhenSignedIn() throws Exception {
        // The signed-in flag goes into the app's settings before the screen opens; onWaterBTN is
        // then called directly to enter remove-watermark mode.
        settings().edit().putBoolean(string(R.string.isSignInString), true).commit();
        openList();
        list.onWaterBTN();
        idle();
        clickRow(0);
        clickRow(1);
        Button remove = list.findViewById(R.id.waterButton);
        assertEquals(string(R.string.removeBtnString) + "(2)", remove.getText().toString());
        remove.performClick();
        // Removal finishes off the main thread, and the success toast marks its end.
        waitFor(() -> "Remove watermark successfully!".equals(ShadowToast.getTextOfLatestToast()));
        String[] names = {"blue", "green", "red"};
        for (int i = 0; i < 3; i++) {
            try (PDDocument pdf = Loader.loadPDF(new File(dir, names[i] + ".pdf"))) {
                assertEquals(1, pdf.getNumberOfPages());
                // i runs over blue, green, red: the two ticked files lose their annotation,
                // untouched red keeps its one, and COLORS[2 - i] checks that each picture
                // survives.
                assertEquals(i < 2 ? 0 : 1, pdf.getPage(0).getAnnotations().size());
                assertTrue(near(pageColor(pdf.getPage(0)), COLORS[2 - i]));
            }
        }
    }

    @Test
    public void backLeavesAnOperationAndHomeGoesHome() {
        openList();
        tapTab(3);
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonTab).getVisibility());
        // Back leaves the operation without closing the screen: the button bar is hidden, and the
        // tab bar and list title return.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.buttonTab).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.pdfListBtnTab).getVisibility());
        assertEquals(string(R.string.pdfListString), ((TextView) list.findViewById(R.id.titleTextView)).getText());

        list.findViewById(R.id.pdflistHomeButton).performClick();
        Intent home = shadowOf(list).getNextStartedActivity();
        assertEquals(PDF_CameraActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
