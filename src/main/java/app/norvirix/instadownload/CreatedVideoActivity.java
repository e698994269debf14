/*
 * Plays one local video file whose path arrives in the launching intent, showing a still frame
 * until the first tap. onCreate wires a VideoView, a SeekBar and two time labels to listener
 * objects. PreparedListener sizes the bar to the duration in milliseconds. Each tap on
 * PlayPauseClickListener toggles playback and starts or stops ProgressUpdater, which polls every
 * 500 ms, and CompletionListener puts the still frame back. The isPlaying and thumbnailShown flags
 * are shared by all these listeners and must stay in step with the views they show and hide. When
 * the player reports an error, a dialog offers to open the file in another app through the URI
 * built by getShareUri.
 */
package app.norvirix.instadownload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.utils.common.AppGlobals;

public class CreatedVideoActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
    RelativeLayout videoContainer;
    ImageButton playButton;
    VideoView videoView;
    ImageView thumbnailView;
    SeekBar seekBar;
    TextView startTimeView;
    TextView endTimeView;
    String videoPath = "";
    /**
     * The playback state the user asked for. Each tap flips it and completion clears it, and
     * onStopTrackingTouch reads it to decide whether to resume after a drag.
     */
    boolean isPlaying= false;
    int currentIndex;
    /**
     * Static handle to the running screen, set in onCreate and cleared in onDestroy.
     */
    public static CreatedVideoActivity instance = null;
    /**
     * Length in milliseconds, 0 until the player is prepared; it is also the seek bar maximum, so
     * bar progress is in milliseconds.
     */
    int duration = 0;
    Handler handler = new Handler();
    /**
     * True while the still image covers the player; the next tap swaps them.
     */
    boolean thumbnailShown=true;
    String fileName,fileExtension;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.created_video_layout);
        instance = this;

        // Must run before the setTypeface calls below, because it loads AppGlobals.typeface that
        // they apply.
        init();

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");

        currentIndex = intent.getIntExtra("index", 0);

        videoView = (VideoView) findViewById(R.id.vvScreen);
        thumbnailView = (ImageView) findViewById(R.id.ivScreen);

        seekBar = (SeekBar) findViewById(R.id.sbVideo);

        seekBar.setOnSeekBarChangeListener(this);

        startTimeView = (TextView) findViewById(R.id.tvStartVideo);
        endTimeView = (TextView) findViewById(R.id.tvEndVideo);

        startTimeView.setTypeface(AppGlobals.typeface);
        endTimeView.setTypeface(AppGlobals.typeface);

        videoContainer = (RelativeLayout)findViewById(R.id.flVideoView);
        videoContainer.setOnClickListener(clickListener);
        playButton = (ImageButton) findViewById(R.id.btnPlayVideo);
        playButton.setOnClickListener(clickListener);

        videoPath = getIntent().getStringExtra("videoPath");

        File file = new File(videoPath);
        if (file.exists()){
            fileName = file.getName();

            // The name must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
            // For "clip.mp4", extension is ".mp4".
            String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            if (fileName.length() > 15){
                (new StringBuilder()).append(fileName.substring(0, 15)).append("..").append(extension);
            }
            // Keeps only the base name, so "clip.mp4" becomes "clip".
            fileName = fileName.substring(0,fileName.lastIndexOf("."));
        }
        // Extension without the dot, taken from the full path, so ".../clip.mp4" gives "mp4". With
        // no dot at all, lastIndexOf gives -1, the start index becomes 0, and the whole path is
        // kept. The error dialog uses this value to build the MIME type.
        fileExtension = videoPath.substring(videoPath.lastIndexOf(".")+1);

        thumbnailShown = true;
        // Decodes the frame off the main thread; onPostExecute then sets it on the UI thread.
        new ThumbnailTask().execute();

        videoView.setVideoPath(videoPath);
        seekBar.setProgress(0);

        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnCompletionListener(new CompletionListener());
        findViewById(R.id.btnPlayWith).setOnClickListener(new ShareVideoListener());
    }

    private void init() {
        AppGlobals.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AppGlobals.screenWidth = displayMetrics.widthPixels;
        AppGlobals.screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Each runnable is a single instance created with the activity, so
     * removeCallbacks(progressRunnable) cancels exactly the posts made with that same object.
     */
    View.OnClickListener clickListener = new PlayPauseClickListener();
    Runnable hideRunnable = new HideProgressRunnable();
    Runnable progressRunnable = new ProgressUpdater();

    final class ShareVideoListener implements View.OnClickListener {
        ShareVideoListener(){
        }
        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getShareUri(getPackageName(),new File(videoPath)), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    final class ThumbnailTask extends AsyncTask<Object,Object,Object> {
        ThumbnailTask(){

        }
        @Override
        protected final Object doInBackground(Object[] params) {
            // A null result, when the frame cannot be decoded, leaves the thumbnail view empty.
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            thumbnailView.setImageBitmap(bitmap);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (videoView != null)
        {
            // Releases the player resources held by the view.
            videoView.suspend();
            videoView.destroyDrawingCache();
        }
        // Clears the static handle only if it still points here, so a newer instance that has
        // already replaced it is not wiped.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(view, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onBackPressed(){
        // Stops audio before the activity leaves.
        if (videoView!=null&&videoView.isPlaying()){
            videoView.pause();
        }
        super.onBackPressed();
    }

    @SuppressLint({ "NewApi", "DefaultLocale" })
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String formatDuration(long millis){
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Bar progress is in milliseconds, so it can be passed straight to seekTo and to
        // formatDuration.
        int progress = seekBar.getProgress();
        videoView.seekTo(progress);
        try {
            startTimeView.setText(formatDuration(progress));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Restarts playback only if the user had it playing when the drag ended.
        if (isPlaying)
        {
            videoView.start();
        }
    }

    final class HideProgressRunnable implements Runnable {
        HideProgressRunnable(){

        }
        @Override
        public final void run() {
            // Only unschedules itself and does nothing else.
            handler.removeCallbacks(hideRunnable);
        }
    }

    final class ProgressUpdater implements Runnable {
        ProgressUpdater(){

        }
        @Override
        public final void run() {
            // Samples the position while playing and reschedules itself every 500 ms.
            if (videoView.isPlaying()){
                int progress = videoView.getCurrentPosition();
                seekBar.setProgress(progress);
                try {
                    startTimeView.setText(formatDuration(progress));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Polling stops here only when the position lands exactly on the duration;
                // otherwise it ends through the not-playing branch below.
                if (progress == duration){
                    seekBar.setProgress(0);
                    startTimeView.setText("00:00");
                    handler.removeCallbacks(progressRunnable);
                } else {
                    handler.postDelayed(progressRunnable, 500);
                }
            } else {
                // Once playback has stopped on its own, the bar and label are pinned to the full
                // length, for example "01:30" for a 90000 ms clip.
                seekBar.setProgress(duration);
                try {
                    startTimeView.setText(CreatedVideoActivity.formatDuration(duration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(progressRunnable);
            }
        }
    }

    final class PlayPauseClickListener implements View.OnClickListener {
        PlayPauseClickListener(){

        }
        @Override
        public final void onClick(View v) {
            if (thumbnailShown) {
                // The first tap reveals the player.
                thumbnailView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                thumbnailShown = false;
            }
            // Decides from the old flag value, which is flipped only after both branches have run.
            if (isPlaying)
            {
                videoView.pause();
                handler.removeCallbacks(progressRunnable);
                playButton.setVisibility(View.VISIBLE);
            } else {
                // Resumes from wherever the bar sits, so a position dragged while paused is
                // honoured.
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressRunnable, 500);
                playButton.setVisibility(View.GONE);
            }
            isPlaying ^= true;
        }
    }

    final class PreparedListener implements MediaPlayer.OnPreparedListener {
        PreparedListener(){
        }
        @Override
        public final void onPrepared(MediaPlayer mp) {
            // The duration is known only after preparation, so the bar maximum and end label are
            // set here rather than in onCreate.
            duration = videoView.getDuration();
            seekBar.setMax(duration);
            startTimeView.setText("00:00");
            try {
                endTimeView.setText(formatDuration(duration));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    final class CompletionListener implements MediaPlayer.OnCompletionListener {
        CompletionListener(){
        }
        @Override
        public final void onCompletion(MediaPlayer mp) {
            // Restores the state that onCreate sets up: bar at zero, play button visible, still
            // frame covering the player.
            playButton.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            startTimeView.setText("00:00");
            handler.removeCallbacks(progressRunnable);
            isPlaying = false;
            thumbnailView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            thumbnailShown = true;
        }
    }

    final class ErrorListener implements MediaPlayer.OnErrorListener {
        ErrorListener(){
        }
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();

            View view = getLayoutInflater().inflate(R.layout.player_dialog, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_dialogText);

            ((TextView) view.findViewById(R.id.textView1)).setTypeface(AppGlobals.typeface);
            ((TextView) view.findViewById(R.id.tvCancel)).setTypeface(AppGlobals.typeface);
            ((TextView) view.findViewById(R.id.tvDelete)).setTypeface(AppGlobals.typeface);
            textView.setTypeface(AppGlobals.typeface);

            Dialog dialog = new Dialog(CreatedVideoActivity.this);
            dialog.setContentView(view);

            view.findViewById(R.id.rlIntent).setOnClickListener(new IntentClickListener(dialog));
            view.findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener(dialog));
            dialog.show();
            // Returning true marks the error as handled, so VideoView neither shows its own dialog
            // nor calls the completion listener.
            return true;
        }
        final class IntentClickListener implements View.OnClickListener {
            private final Dialog dialog;

            IntentClickListener(Dialog dialog){
                this.dialog = dialog;
            }

            @Override
            public final void onClick(View view) {
                dialog.dismiss();
               // setDataAndType on the next line replaces the data set here and adds a type such
               // as "video/mp4", built from fileExtension.
               Intent intent = new Intent(Intent.ACTION_VIEW,getShareUri(getPackageName(),new File(videoPath)));
                intent.setDataAndType(getShareUri(getPackageName(),new File(videoPath)), "video/" + fileExtension);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }

        final class CancelClickListener implements View.OnClickListener {
            private final Dialog dialog;

            CancelClickListener(Dialog dialog){
                this.dialog = dialog;
            }

            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        }
    }

    /**
     * From Android N onward this returns a content URI. That needs a FileProvider registered under
     * the authority packageName + ".provider", for example "app.norvirix.instadownload.provider".
     * Older versions get a plain file URI. A NullPointerException during the lookup makes it
     * return null.
     */
    public final Uri getShareUri(String packageName,File file){
        Uri uri = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(this, packageName + ".provider", file);
            }else{
                uri = Uri.fromFile(file);
            }
        } catch (NullPointerException e) {
        }
        return uri;
    }
}
