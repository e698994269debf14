/*
 * Follows a video from the videos tab into CreatedVideoActivity and drives the player through
 * ShadowVideoView. The test sets the duration and fires the prepared, completion and error
 * listeners the activity registered. It checks that the thumbnail shows until play and again after
 * completion, that the seek bar and tvStartVideo track the position, that dragging the bar seeks,
 * and that both the play-with button and the error dialog open the file elsewhere.
 */
package app.norvirix.instadownload;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static app.norvirix.instadownload.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatedVideoActivityTest {
    CreatedVideoActivity player;

    void assertOpensElsewhere(String type) {
        Intent open = shadowOf(player).getNextStartedActivity();
        // Action, content uri and type are joined into one string so that a single assert checks
        // all three.
        assertEquals(Intent.ACTION_VIEW + URI + "clip.mp4" + type, open.getAction() + open.getData() + open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0); // the provider is not exported
    }

    @Test
    public void videosTabOpensThePlayerWhichPlaysSeeksCompletesAndOpensElsewhere() throws Exception {
        save("clip.mp4", 1);
        save("p.jpg", 2);
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        RecyclerView videos = downloads.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recycler_view);
        // Only clip.mp4 is listed on this tab.
        assertEquals(1, videos.getChildCount()); // the picture is not listed
        videos.getChildAt(0).performClick();
        // The click's intent is reused to build the player, so the extras VideosFragment put there
        // reach it.
        player = Robolectric.buildActivity(CreatedVideoActivity.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
        VideoView view = player.findViewById(R.id.vvScreen);
        ShadowVideoView video = shadowOf(view);
        assertEquals(new File(DIR, "clip.mp4").getPath(), video.getVideoPath());
        // 65000 ms is 1 minute 5 seconds, shown as 01:05 once prepared.
        video.setDuration(65000);
        video.getOnPreparedListener().onPrepared(null);
        View thumbnail = player.findViewById(R.id.ivScreen);
        SeekBar bar = player.findViewById(R.id.sbVideo);
        TextView at = player.findViewById(R.id.tvStartVideo);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals("01:05", ((TextView) player.findViewById(R.id.tvEndVideo)).getText().toString());

        player.findViewById(R.id.btnPlayVideo).performClick();
        assertEquals(View.GONE, thumbnail.getVisibility());
        view.seekTo(3000); // three seconds played
        // Advancing the clock half a second lets queued main-thread work read the new position:
        // 3000 ms, shown as 00:03.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3000, bar.getProgress());
        assertEquals("00:03", at.getText().toString());

        // The drag ends three quarters of the way along, about 48750 of 65000 ms, hence the loose
        // lower bound.
        swipe(bar, 0.2f, 0.75f);
        int ms = bar.getProgress();
        assertTrue(ms > 40000);
        // The video must sit exactly at the bar's value.
        assertEquals(ms, view.getCurrentPosition());

        // Completion resets everything to the start: thumbnail back, bar at 0, 00:00.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", at.getText().toString());
        player.findViewById(R.id.btnPlayWith).performClick();
        assertOpensElsewhere("video/*");

        // a file the player cannot play
        assertTrue(video.getOnErrorListener().onError(null, 1, 0));
        // The error listener returned true, marking the error handled; the dialog it shows opens
        // the file elsewhere through its rlIntent row.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlIntent).performClick();
        assertOpensElsewhere("video/mp4");
    }
}
