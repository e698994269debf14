/*
 * Checks that the downloads screen's tab strip and pager stay in step and how the strip is drawn.
 * It also checks that the usage tip appears on only the first two launches. The launches in one
 * test share stored state, so the tip count has to stop growing after the second.
 */
package app.norvirix.instadownload;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static app.norvirix.instadownload.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsActivityTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsAndPagerMoveTogetherAndTheTipShowsOnTwoLaunchesOnly() {
        MyDownloadsActivity screen = null;
        // Each pass builds a fresh activity, but the toast count adds up across the test:
        // Math.min(launch, 2) expects 1, then 2, then still 2, so the third launch shows no tip.
        for (int launch = 1; launch <= 3; launch++) {
            screen = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
            assertEquals(Math.min(launch, 2), ShadowToast.shownToastCount());
        }
        assertEquals("click on saved items to view or long click to get more options", ShadowToast.getTextOfLatestToast());

        ViewGroup tabs = screen.findViewById(R.id.tabHost);
        TextView pictures = (TextView) tabs.getChildAt(0), videos = (TextView) tabs.getChildAt(1);
        assertEquals("PICTURES VIDEOS", pictures.getText() + " " + videos.getText());
        ViewPager pager = screen.findViewById(R.id.pager);
        // A tab click moves the pager, and a swipe on the pager brings it back to page 0, so both
        // directions of the link are covered.
        videos.performClick();
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        // selected tab at full strength, the other faded
        assertEquals(0xFF, Color.alpha(pictures.getCurrentTextColor()));
        assertEquals(0x99, Color.alpha(videos.getCurrentTextColor()));
        // the accent (black) underline shows under the selected tab only
        Bitmap drawn = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(drawn));
        int bottom = tabs.getHeight() - 1;
        assertEquals(Color.BLACK, drawn.getPixel(pictures.getLeft() + pictures.getWidth() / 2, bottom));
        assertNotEquals(Color.BLACK, drawn.getPixel(videos.getLeft() + videos.getWidth() / 2, bottom));
    }
}
