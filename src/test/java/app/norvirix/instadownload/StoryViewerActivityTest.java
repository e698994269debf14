/*
 * Opens the picture viewer the way the main screen does, with a position extra, after filling the
 * main screen's images list with three saved files. It then checks that each button acts on the
 * picture currently shown. click presses a button and returns the activity it started, and shared
 * unwraps the share chooser to its stream Uri. Each check therefore names the file expected on the
 * current page.
 */
package app.norvirix.instadownload;

import android.content.Intent;
import android.view.View;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import app.model.ImageItem2;

import static app.norvirix.instadownload.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class StoryViewerActivityTest {
    StoryViewerActivity viewer;

    Intent click(int id) {
        viewer.findViewById(id).performClick();
        return shadowOf(viewer).getNextStartedActivity();
    }

    /**
     * Takes the chooser started by the share button, unwraps its inner send intent and returns
     * that intent's stream Uri as text.
     */
    String shared() {
        Intent share = click(R.id.btnShare).getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    @Test
    public void actsOnTheShownPictureOfTheMainScreenList() throws Exception {
        NorvirixActivity main = Robolectric.buildActivity(NorvirixActivity.class).setup().get();
        // Replacing images with s0, s1 and s2, saved at times 1000 to 1002, sets what the viewer
        // pages through, so position 1 is s1.
        main.images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            main.images.add(new ImageItem2(save("s" + i + ".jpg", 1000 + i).getPath()));
        }
        // as a tap on the main screen's second picture does
        viewer = Robolectric.buildActivity(StoryViewerActivity.class, new Intent(main, StoryViewerActivity.class).putExtra("position", 1)).setup().get();
        JazzyViewPager pager = viewer.findViewById(R.id.jazzy_pager);
        assertEquals(1, pager.getCurrentItem());
        // cube out: the next page stands at a right angle to the shown one
        assertEquals(90f, ((View) pager.pages.get(2)).getRotationY(), 0.1f);
        assertEquals(URI + "s1.jpg", shared());
        assertEquals(new File(DIR, "s1.jpg").getPath(), click(R.id.btnInfo).getStringExtra("filePath"));
        Intent repost = click(R.id.btnRepost);
        assertEquals("com.instagram.android" + URI + "s1.jpg", repost.getPackage() + repost.getParcelableExtra(Intent.EXTRA_STREAM));
        click(R.id.btnSetWallpaper);
        // The toast does not appear at once after the click, so waitFor polls until its text
        // matches.
        waitFor(() -> "Wallpaper Set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());

        // The swipe moves forward one page to s2, and the share button then follows the new page.
        swipe(pager, 0.9f, 0.1f);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(URI + "s2.jpg", shared());
        click(R.id.btnBack);
        assertTrue(viewer.isFinishing());
    }
}
