/*
 * Starts the app's home screen the way a user would see it and reports what it shows. The stub
 * On-Demand server is started and external storage is marked mounted before the launcher intent is
 * built. The decor view is then drawn into a bitmap through a Canvas subclass that records every
 * string drawn with drawText. collectTexts adds the text of each visible TextView in the view
 * tree, so the same string can appear in the list twice. The picture is saved as a PNG, and the
 * activity name and the collected texts are printed.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the On-Demand stand-in beside the app, launches the manifest's launcher activity
 * under Robolectric, writes a PNG of its window to target/home.png and prints the texts it shows.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        stubs.OnDemandServer.start();
        // The mounted state is set before setup, so the activity sees external storage as
        // available while it is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is fixed here, and the intent resolved from the manifest is passed in
        // as the starting intent.
        Activity home = Robolectric.buildActivity(PDF_CameraActivity.class, launch).setup().get();
        View window = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<String>();
        // Only the drawText(String, float, float, Paint) overload is recorded. Text drawn through
        // the other overloads does not reach the list.
        window.draw(new Canvas(picture) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        collectTexts(window, texts);
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + home.getLocalClassName() + ", window written to target/home.png");
        System.out.println("Texts shown: " + texts);
    }

    /**
     * Walks the tree depth-first, parent before children. isShown() is false when the view or any
     * of its ancestors is not visible.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
