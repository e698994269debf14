/*
 * Drives MyDownloadsActivity under Robolectric, with files placed by save, and checks the pictures
 * tab. pictures builds the activity and waits until the grid holds one child per adapter item, so
 * later getChildAt calls reach real cells. message reads a tab's tvLoading by fragment index, 0
 * for pictures and 1 for videos. The tests cover ordering, the long-press menu with the intents it
 * starts and the wallpaper toast, and deleting the last picture.
 */
package app.images;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.norvirix.instadownload.MyDownloadsActivity;
import app.norvirix.instadownload.R;
import app.norvirix.instadownload.WallpaperShadow;

import static app.norvirix.instadownload.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

/** The PICTURES tab; ViewImageActivityTest taps a cell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ImagesFragmentTest {
    MyDownloadsActivity screen;

    RecyclerView pictures() throws Exception {
        screen = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // Layout can finish after setup, so this waits until every item has a view.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount());
        return grid;
    }

    TextView message(int tab) {
        return screen.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.tvLoading);
    }

    @Test
    public void newestFirstThreeARowAndLongPressActsOnThatPicture() throws Exception {
        // The second save argument orders the files: 1, 3, 2 give the newest-first order b, c, a,
        // and d.mp4 stays out of this tab.
        File a = save("a.jpg", 1), b = save("b.png", 3), c = save("c.gif", 2);
        save("d.mp4", 4);
        RecyclerView grid = pictures();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Read through ImagesFragment's static images list.
        assertEquals("" + b + c + a, ImagesFragment.images.get(0).path + ImagesFragment.images.get(1).path + ImagesFragment.images.get(2).path);

        // Long-presses the third cell, a.jpg, four times and picks Details (0), Share (1), Repost
        // (2) and Set as wallpaper (4); Delete (3) is left out so the file survives.
        for (int action : new int[]{0, 1, 2, 4}) {
            grid.getChildAt(2).performLongClick();
            assertArrayEquals(new String[]{"Details", "Share", "Repost", "Delete", "Set as wallpaper"}, shadowOf(getLatestAlertDialog()).getItems());
            shadowOf(getLatestAlertDialog()).clickOnItem(action);
        }
        // Started activities come back newest first: Repost, then the Share chooser, then Details.
        Intent repost = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.instagram.android" + URI + "a.jpg", repost.getPackage() + repost.getParcelableExtra(Intent.EXTRA_STREAM));
        // Share goes through a chooser, so the real intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(URI + "a.jpg", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(a.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("filePath")); // Details
        // The wallpaper is set asynchronously, hence the wait for its toast.
        waitFor(() -> "Wallpaper Set".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheOnlyPictureEmptiesTheGridAndNoVideosSaySo() throws Exception {
        File only = save("only.jpg", 1);
        RecyclerView grid = pictures();
        // With only a .jpg saved, the videos tab shows its empty message.
        assertEquals("You don't have any saved videos", message(1).getText().toString());

        grid.getChildAt(0).performLongClick();
        // Item 3 is Delete; it opens a confirmation whose button -1, BUTTON_POSITIVE, is pressed
        // next.
        shadowOf(getLatestAlertDialog()).clickOnItem(3);
        getLatestAlertDialog().getButton(-1).performClick(); // Yes
        // Waits for both the empty message and the removed cell, because they change only after
        // the confirmation.
        waitFor(() -> message(0).getVisibility() == View.VISIBLE && grid.getChildCount() == 0);
        assertFalse(only.exists());
        assertEquals(View.VISIBLE, message(0).getVisibility());
        assertEquals("You don't have any saved pictures", message(0).getText().toString());
    }
}
