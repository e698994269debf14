/*
 * Full-screen viewer over the list that NorvirixActivity.instance.images holds, starting at the
 * "position" intent extra. A JazzyViewPager with the CubeOut effect shows one MediaImageView per
 * item, built by ImagePagerAdapter and filled by Glide. onPageSelected keeps currentPosition up to
 * date. The info, repost, wallpaper and share actions in onClick and SetWallpaperTask all read the
 * item at that index. File URIs for sharing come from getFileUri. The static instance is set in
 * onCreate, cleared in onDestroy, and used by the adapter as Glide's context. The two animation
 * listeners hide or show the top and bottom bars when an animation ends.
 */
package app.norvirix.instadownload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.ImageItem2;
import app.views.MediaImageView;
import app.utils.common.AppGlobals;

import com.bumptech.glide.Glide;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Full-screen pager over the items NorvirixActivity has loaded, with back, info, repost,
 * wallpaper and share actions for the current item.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StoryViewerActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreate and cleared in onDestroy only if it still refers to this activity;
     * ImagePagerAdapter passes it to Glide.
     */
    public static StoryViewerActivity instance;

    ImagePagerAdapter pagerAdapter;

    int currentPosition;
    int screenWidth;
    int screenHeight;

    /**
     * Read when this activity is constructed. NorvirixActivity.instance must already be set, or
     * creation fails with a NullPointerException.
     */
    ArrayList<ImageItem2> mediaItems = NorvirixActivity.instance.images;
    MenuItem menuItem;
    int rateCount;
    SharedPreferences preferences;
    public View bottomBar;
    public View topBar;

    private JazzyViewPager jazzyPager;

    ViewPager.PageTransformer pageTransformer =
            new PageFadeTransformer();

    /**
     * From API 24 (N) it returns a content URI from FileProvider with authority
     * "<package>.provider", which must match a provider declared for the app. Below that it
     * returns a plain file URI. A NullPointerException is swallowed and yields null, so the share
     * intent then carries a null stream.
     */
    private Uri getFileUri(String pkg, File targetFile) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, pkg + ".provider", targetFile);

            } else {
                uri = Uri.fromFile(targetFile);
            }
        } catch (NullPointerException ignored) {
        }
        return uri;
    }

    @Override
    public void onPageSelected(int position) {
        // Updated before the menu logic, so the action buttons follow the visible page even if the
        // code below throws.
        currentPosition = position;

        try {
            String name = new File(this.mediaItems.get(this.currentPosition).path).getName();
            if (this.menuItem == null) {
                return;
            }
            // The menu item is shown only when the file name starts with a letter: "abc.jpg" shows
            // it and "123.jpg" hides it. An empty name throws and is swallowed by the catch below.
            if (Character.isLetter(name.toCharArray()[0])) {
                this.menuItem.setVisible(true);
            } else {
                this.menuItem.setVisible(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnInfo:
                // IFrameActivity receives the current item's file path under the "filePath" extra.
                Intent intent = new Intent(this, IFrameActivity.class);
                intent.putExtra("filePath", mediaItems.get(this.currentPosition).path);
                startActivity(intent);
                return;

            case R.id.btnRepost:
                try {
                    final String data = mediaItems.get(this.currentPosition).path;
                    Intent repostIntent = new Intent(Intent.ACTION_SEND);

                    repostIntent.setType("image/*");
                    Uri uri = getFileUri(getPackageName(), new File(data));
                    // Restricting the intent to the Instagram package makes startActivity throw
                    // when that app is absent; the catch below turns that into a toast.
                    repostIntent.setPackage("com.instagram.android");
                    repostIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(repostIntent);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                    return;
                }
            case R.id.btnSetWallpaper:
                // Decoding and applying the wallpaper run on AsyncTask's background thread instead
                // of the UI thread.
                new SetWallpaperTask().execute();
                return;
            case R.id.btnShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(getPackageName(), new File(mediaItems.get(currentPosition).path)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download From Play Store:  Clic to Download \n\n\n https://play.google.com/store/apps/details?id=" + getPackageName());
                // The chooser lets the user pick any app that accepts an image stream; the text
                // extra adds a store link built from this app's package name.
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
                return;
            default:
                return;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.layout_story_viewer);
        topBar = findViewById(R.id.rlTop);
        bottomBar = findViewById(R.id.llBottom);

        // The status bar color can be set only from API 21 (Lollipop), and only with the
        // draw-system-bar-backgrounds flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }
        instance = this;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.rateCount = this.preferences.getInt("rateCount", 0);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInfo).setOnClickListener(this);
        findViewById(R.id.btnSetWallpaper).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        findViewById(R.id.btnRepost).setOnClickListener(this);
        // Missing extra defaults to the first item, index 0.
        currentPosition = this.getIntent().getIntExtra("position", 0);

        JazzyViewPager.TransitionEffect effect = JazzyViewPager.TransitionEffect.CubeOut;


        jazzyPager = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        jazzyPager.setTransitionEffect(effect);
        pagerAdapter = new ImagePagerAdapter();
        jazzyPager.setAdapter(pagerAdapter);
        jazzyPager.setPageMargin(0);
        jazzyPager.setOnPageChangeListener(this);

        // Called after the adapter is attached so the requested index exists in the pager.
        jazzyPager.setCurrentItem(currentPosition);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        // Same two-step flag pattern as the downloads screen, but with "sis" keys and no hint:
        // launch 1 sets sisFirstTime1=false and sisFirstTime2=true, launch 2 clears sisFirstTime2,
        // and later launches change nothing.
        if (prefs.getBoolean("sisFirstTime2", false)) {
            e.putBoolean("sisFirstTime2", false);
            e.commit();
        }
        if (prefs.getBoolean("sisFirstTime1", true)) {
            e.putBoolean("sisFirstTime1", false);
            e.putBoolean("sisFirstTime2", true);
            e.commit();
        }
    }

    @Override
    public View onCreateView(final View parent, final String name,
                             final Context context, final AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(final String name, final Context context,
                             final AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The check keeps an older viewer that is destroyed late from clearing the reference to a
        // newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onPause() {
        // Requests a fade-out exit animation whenever the viewer is paused, for example when it
        // leaves for another screen.
        this.overridePendingTransition(0, R.anim.fade_out);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    final class ImagePagerAdapter extends PagerAdapter {
        public ImagePagerAdapter() {
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Positions index straight into mediaItems, so they range from 0 to getCount() - 1.
            String itemPath = mediaItems.get(position).path;

            MediaImageView mediaImageView = new MediaImageView(StoryViewerActivity.this);
            mediaImageView.setBackgroundResource(R.drawable.wallpaper_04);
            // The image is scaled to fit within the screen width and the screen height minus 100
            // px, e.g. 1080x1920 gives 1080x1820. Glide's fade-in is turned off.
            Glide.with(instance).load(new File(itemPath))
                    .override(screenWidth, screenHeight - 100).fitCenter().dontAnimate()
                    .into(mediaImageView);
            ((ViewPager) collection).addView(mediaImageView);
            // Registers the page with JazzyViewPager so its transition effect can find the view
            // for this position.
            jazzyPager.pages.put(position, mediaImageView);

            return mediaImageView;
        }

        @Override
        public void destroyItem(View collection, int position,
                                Object view) {
            ((ViewPager) collection).removeView(jazzyPager.findViewFromObject(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // JazzyViewPager may wrap each page in an OutlineContainer; the check then compares
            // that container's first child with the object.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == object;
            } else {
                return view == object;
            }
        }

        @Override
        public int getCount() {
            // The count follows the shared list, so the page count matches whatever
            // NorvirixActivity currently holds.
            return mediaItems.size();

        }
    }

    /**
     * set stays false unless setBitmap returns without an IOException, and it chooses the toast
     * shown in onPostExecute. The item is read from currentPosition when the background work runs,
     * not when the button was tapped.
     */
    final class SetWallpaperTask extends AsyncTask<Void, Integer, Void> {
        boolean set;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "Applying...", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            Bitmap bmp = BitmapFactory.decodeFile(mediaItems.get(currentPosition).path);

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(StoryViewerActivity.this);
            try {
                wallpaperManager.setBitmap(bmp);
                // The dimensions come from AppGlobals, which MyDownloadsActivity fills in its
                // onCreate.
                wallpaperManager.suggestDesiredDimensions(AppGlobals.screenWidth, AppGlobals.screenHeight);
                set = true;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread after the background work, so it can show the result toast.
            Toast.makeText(StoryViewerActivity.this, set ? "Wallpaper Set" : "Wallpaper not set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades pages by their offset from the center: position 0 gives alpha 1.0, position 0.5 gives
     * 0.3 + 0.7 * 0.5 = 0.65, position 1 gives 0.3, and anything beyond 1 is fully transparent.
     */
    final class PageFadeTransformer implements ViewPager.PageTransformer {
        private float minAlpha = 0.3f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1) {
                page.setAlpha(0);
            } else if (position > 1) {
                page.setAlpha(0);
            } else {
                float alpha = minAlpha + (1 - minAlpha) * (1 - Math.abs(position));
                page.setAlpha(alpha);
            }
        }
    }

    /**
     * Hides both bars only when the animation ends, so they stay visible while it plays.
     */
    public final class HideControlsListener implements Animation.AnimationListener {

        @Override
        public final void onAnimationEnd(final Animation arg0) {
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation arg0) {
        }

        @Override
        public final void onAnimationStart(final Animation arg0) {
        }

    }

    /**
     * Restores both bars once the animation finishes.
     */
    public final class ShowControlsListener implements Animation.AnimationListener {

        @Override
        public final void onAnimationEnd(final Animation arg0) {
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationRepeat(final Animation arg0) {
        }

        @Override
        public final void onAnimationStart(final Animation arg0) {
        }

    }

}
