/*
 * Static helpers the tests share: app folders under external storage and the settings file, both
 * named by string resources. They also write real picture files, read row names from a list's
 * adapter, send synthetic touches, and wait for work that other threads post back to the main
 * looper.
 */
package com.zaltero.android.shot2pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's folders and settings, real picture files, taps and waiting. */
final class TestSupport {
    private TestSupport() {
    }

    static File appDir(int dirString) {
        Context context = RuntimeEnvironment.getApplication();
        // Path is external storage / appNameString / the given folder string; mkdirs makes it if
        // missing, and an existing folder is fine.
        File dir = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.appNameString) + "/" + context.getString(dirString));
        dir.mkdirs();
        return dir;
    }

    static SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        // The preference file named by shareFileString, so flags such as isSignInString can be
        // written before a screen opens.
        return context.getSharedPreferences(context.getString(R.string.shareFileString), Context.MODE_PRIVATE);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static File writePicture(File file, int width, int height, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** The file names that a list's rows show. */
    static ArrayList<String> names(ListView rows) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Reads the adapter rather than the row views, so it needs no layout and counts every
            // row.
            names.add(((FileListAdapter.ListItemData) rows.getAdapter().getItem(i)).mClildText1);
        }
        return names;
    }

    static void tap(View view, float x, float y) {
        // Sends down then up at one point with zero times; nothing runs the looper here, so
        // callers idle when the tap posts work.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Holds a finger on the view for a second, past the tap and long-press timeouts, then lifts it. */
    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor moves the fake clock on a second, so the long-press callback fires while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds: the app's work threads post back to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is thirty seconds of real time, because the work runs on real threads that
        // the fake clock does not drive.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps between rounds so worker threads can finish and post back.
            Thread.sleep(20);
        }
        // One more idle runs whatever was queued together with the result that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
