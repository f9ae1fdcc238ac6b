/*
 * Robolectric tests of the About and Help screens. The About test checks that every labelled text
 * view is visible and shows its string resource. The Help test opens the help gallery and checks
 * three things. Opening it records the used flag, the page indicator follows the gallery
 * selection, and the back button finishes the screen. dotIsWhite renders the indicator off screen
 * and samples the pixel at a dot's centre.
 */
package com.zaltero.android.shot2pdf;

import static com.zaltero.android.shot2pdf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    @Test
    public void aboutShowsProductVersionBuildCopyrightWebsiteAndText() {
        AboutViewActivity about = Robolectric.buildActivity(AboutViewActivity.class).setup().get();
        // Each pair holds a view id first and the string resource that view must show second.
        int[][] shown = {{R.id.aboutProduct, R.string.productNameString}, {R.id.aboutVersion, R.string.versionString},
                {R.id.aboutBuild, R.string.buildString}, {R.id.aboutCopyright, R.string.copyrightString},
                {R.id.aboutWebsite, R.string.websiteString}, {R.id.aboutContent, R.string.aboutContentString}};
        for (int[] pair : shown) {
            TextView text = about.findViewById(pair[0]);
            assertTrue(text.isShown());
            assertEquals(string(pair[1]), text.getText().toString());
        }
    }

    /** The indicator's five 12 px dots are 10 px apart, centred in the 480 px wide view. */
    private static boolean dotIsWhite(View indicator, int page) {
        // Renders the indicator into an offscreen bitmap of its laid-out size, so the test checks
        // pixels instead of reading fields.
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        // The first dot starts at (480 - 5 * 12 - 4 * 10) / 2 = 190, so its centre is at 196, and
        // each later dot is 12 + 10 = 22 px further right. For example, page 3 is sampled at x
        // 262.
        return drawn.getPixel(196 + 22 * page, indicator.getHeight() / 2) == 0xFFFFFFFF;
    }

    @Test
    public void helpGalleryMovesTheIndicatorRecordsUseAndGoesBack() {
        HelpViewActivity help = Robolectric.buildActivity(HelpViewActivity.class).setup().get();
        // Creating the help screen alone has already stored the has-used flag.
        assertTrue(settings().getBoolean(string(R.string.hasUsedString), false));
        Gallery gallery = help.findViewById(R.id.helpGallery);
        View indicator = help.findViewById(R.id.helpPage);
        assertEquals(5, gallery.getAdapter().getCount());
        assertTrue(dotIsWhite(indicator, 0));

        // The selection change reaches the indicator through main-looper messages, so the looper
        // is idled before the redraw is sampled.
        gallery.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dotIsWhite(indicator, 3));
        assertFalse(dotIsWhite(indicator, 0));

        // The back button finishes the help screen.
        help.findViewById(R.id.helpBackButton).performClick();
        assertTrue(help.isFinishing());
    }
}
