/*
 * Drives ViewImageActivity as it is reached from MyDownloadsActivity. open saves three pictures,
 * waits for the downloads grid to show them and clicks one, then builds the viewer from the intent
 * that click fired, adding the play extra. The first test steps the pager with next and previous,
 * shares the shown picture and deletes it. The second runs the slideshow, pauses and restarts it,
 * and checks that destroying the viewer stops it. The fields are set by open and hold nothing
 * before it.
 */
package app.norvirix.instadownload;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static app.norvirix.instadownload.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {
    /**
     * Kept from the downloads activity so the delete test can see it refresh.
     */
    RecyclerView grid;
    ViewImageActivity viewer;
    ActivityController<ViewImageActivity> controller;
    ViewPager pager;

    void open(int position, boolean play) throws Exception {
        for (int i = 0; i < 3; i++) {
            // p0 is at 3000 s, p1 at 2999 s and p2 at 2998 s, so grid position i holds pi, which
            // the share check on p1.jpg relies on.
            save("p" + i + ".jpg", 3000 - i); // newest first
        }
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        grid = downloads.findViewById(R.id.recycler_view);
        // The grid fills in the background; this waits until all three rows are laid out.
        waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(position).performClick();
        // Robolectric records the started intent without launching it, so the test builds the
        // viewer from that intent itself.
        controller = Robolectric.buildActivity(ViewImageActivity.class, shadowOf(downloads).getNextStartedActivity().putExtra("play", play)).setup();
        viewer = controller.get();
        pager = viewer.findViewById(R.id.viewPager);
    }

    @Test
    public void nextAndPreviousWrapShareSendsTheShownPictureDeleteRemovesIt() throws Exception {
        open(1, false);
        // With three pages, starting at 1: next gives 2, then wraps to 0; previous wraps back to
        // 2, then gives 1.
        int[] pages = {1, 2, 0, 2, 1}; // next, next, previous, previous
        for (int step = 0; step < pages.length; step++) {
            if (step > 0) {
                // Steps 1 and 2 click next, steps 3 and 4 click previous.
                viewer.findViewById(step < 3 ? R.id.rlNext : R.id.rlPrevious).performClick();
            }
            assertEquals(pages[step], pager.getCurrentItem());
        }
        viewer.findViewById(R.id.rlExport).performClick();
        // The share intent comes wrapped in a chooser, and EXTRA_INTENT holds the inner one.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Page 1 is p1.jpg, shared through the content URI rather than a file path.
        assertEquals(URI + "p1.jpg", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        viewer.findViewById(R.id.rlDelete).performClick();
        // The confirmation dialog has its own rlDelete button; clicking it confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // Deleting finishes the viewer, and the still-living grid redraws with one row fewer.
        waitFor(() -> viewer.isFinishing() && grid.getChildCount() == 2);
        assertTrue(viewer.isFinishing());
        assertEquals(2, grid.getChildCount());
        assertFalse(new File(DIR, "p1.jpg").exists());
    }

    @Test
    public void slideshowFromThePlayExtraAdvancesPausesAndStopsAtTheLast() throws Exception {
        open(0, true);
        View slideshow = viewer.findViewById(R.id.btn_slideshow), pause = viewer.findViewById(R.id.btn_pause);
        // The play extra starts the slideshow by itself; from page 0 it must reach page 1 within
        // waitFor's five seconds.
        waitFor(() -> pager.getCurrentItem() == 1);
        pause.performClick();
        // A real wait and then an idle give any scheduled advance its chance to run; the page must
        // stay at 1.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        slideshow.performClick();
        // Restarted, the slideshow runs to the last page and stops there: pause hides, play shows
        // again, and the page is 2.
        waitFor(() -> pause.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, slideshow.getVisibility());
        assertEquals(2, pager.getCurrentItem());

        // leaving the viewer while the slideshow runs stops it
        slideshow.performClick();
        controller.destroy();
        int shown = viewer.currentIndex;
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        // No page advance may happen once the activity is destroyed.
        assertEquals(shown, viewer.currentIndex);
    }
}
