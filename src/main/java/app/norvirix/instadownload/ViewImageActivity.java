/*
 * Full-screen viewer over the image list held by ImagesFragment, opened at the intent's "position"
 * extra and starting a slideshow when "play" is true. A ViewPager backed by ImagePagerAdapter
 * loads each file through Glide. onClick handles next and previous with wrap-around, or random
 * picks when shuffle is set, a fixed-rate Timer slideshow, sharing through a chooser, and deletion
 * behind a confirmation dialog. currentIndex is the shared cursor that page selection, the
 * buttons, slideshow ticks and the delete task all read or write. Deletion runs in the background,
 * then updates the list screen and finishes the activity.
 */
package app.norvirix.instadownload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.model.ImageItem;
import app.views.MediaImageView;
import app.utils.common.AppGlobals;
import app.images.ImagesFragment;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ViewImageActivity extends Activity implements OnClickListener, ViewPager.OnPageChangeListener {
	int currentIndex;
	ImagePagerAdapter adapter;
	ViewPager viewPager;
	int imageCount;
	boolean shuffle;
	Timer slideshowTimer = new Timer();
    TimerTask slideshowTask;
    /**
     * Set to 1000 ms in onCreate and used as both the first delay and the period of the slideshow
     * timer.
     */
    int slideshowInterval;
    FrameLayout slideshowButton;
    FrameLayout pauseButton;
    MenuItem deleteItem;
    /**
     * Assigned from ImagesFragment when the activity object is built; every index lookup in this
     * class reads this list.
     */
    ArrayList<ImageItem> images  = ImagesFragment.images;
    Random random;
    RelativeLayout bottomBar;
    int screenWidth;
    int screenHeight;
    /**
     * Set in onCreate; Glide and toggleBottomBar use it as their context, so both need onCreate to
     * have run first.
     */
    public static ViewImageActivity instance;
	
	ViewPager.PageTransformer pageTransformer = new AlphaPageTransformer();
	
    /**
     * From API 24 the Uri comes from FileProvider with authority pkg + ".provider"; older releases
     * get a file Uri. A NullPointerException makes this return null.
     */
    private Uri createFileUri(String pkg, File imageFile) {
        Uri fileUri = null;
        try {
            if (VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, pkg + ".provider", imageFile);
            } else {
                fileUri = Uri.fromFile(imageFile);
            }
        } catch (NullPointerException e) {
        }
        return fileUri;
    }

	/**
	 * Runs on the Timer's background thread, so each tick posts SlideshowStep to the UI thread,
	 * where the pager and buttons can be touched.
	 */
	final class SlideshowTimerTask extends TimerTask {

		@Override
		public final void run() {
			runOnUiThread(new SlideshowStep());
		}
		
		final class SlideshowStep implements Runnable {
			public final void run() {
            	// Sequential play stops after the end. With 3 images starting at 0, the ticks show
            	// 0, 1 and 2. The fourth tick finds 3, steps back to 2 (the page on screen),
            	// cancels the timer, and restores the bar and the play button.
            	if (currentIndex >= imageCount) {
					currentIndex--;
            		slideshowTask.cancel();
            		slideshowTimer.cancel();
            		if (bottomBar.getVisibility() != View.VISIBLE) {
	            		toggleBottomBar();
            		}
            		slideshowButton.setVisibility(View.VISIBLE);
            		pauseButton.setVisibility(View.GONE);
            	} else {
                    // nextInt returns a value below imageCount, so in shuffle mode the end check
                    // above never fires and only pause stops the slideshow.
                    if (shuffle) {
                    	currentIndex = random.nextInt(imageCount);
                    	viewPager.setCurrentItem(currentIndex);
                    } else {
                    	// The post-increment shows the current index and then advances it, so the
                    	// first tick shows the page already on screen.
                    	viewPager.setCurrentItem(currentIndex++);
                    }
            	}
            }
		}
		
	} 
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while viewing; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pager);
		if (VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        getWindow().setStatusBarColor(Color.BLACK);
		}
		instance = this;
		random = new Random();
		slideshowInterval = 1000;
		// The screen size bounds the decode size that ImagePagerAdapter requests from Glide.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		findViewById(R.id.rlNext).setOnClickListener(this);
		findViewById(R.id.rlPrevious).setOnClickListener(this);
		findViewById(R.id.rlExport).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		slideshowButton = (FrameLayout) findViewById(R.id.btn_slideshow);
		slideshowButton.setOnClickListener(this);
		pauseButton = (FrameLayout) findViewById(R.id.btn_pause);
		pauseButton.setOnClickListener(this);
		
		// Read once here; navigation and the slideshow bound use this count rather than
		// images.size().
		imageCount = images.size();
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// Swipes and setCurrentItem calls both reach onPageSelected, which keeps currentIndex
		// equal to the page shown.
		viewPager.setOnPageChangeListener(this);
		viewPager.setPageTransformer(false, pageTransformer);
		adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		currentIndex = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(currentIndex);
        // bottomBar must be set before the play branch below, because starting the slideshow
        // checks its visibility.
        bottomBar = (RelativeLayout) findViewById(R.id.rlBottom);
        try {
        	String name = new File(images.get(currentIndex).path).getName();
	        if (name.length() > 15) {
	        	new StringBuilder().append(name.substring(0, 15)).append("..");
	        }
    	} catch (Exception e) { }
        // With "play" true, the slideshow starts at once, as if the play button had been pressed.
        if (getIntent().getBooleanExtra("play", false)) {
        	onClick(slideshowButton);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Cancelling the timer stops further ticks, so no SlideshowStep runs after the activity is
		// destroyed.
		slideshowTimer.cancel();
	}

	@Override
	public void onClick(View view) {
		Intent shareIntent;
		switch (view.getId()) {
			case R.id.btn_slideshow :
				// Starting the slideshow hides the bottom bar if it is showing and fades the pager
				// in.
				if (bottomBar.getVisibility() == View.VISIBLE) {
					toggleBottomBar();
				}
				viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				// A cancelled java.util.Timer cannot schedule again, so every start needs a fresh
				// Timer and task.
				slideshowTimer = new Timer();
		    	slideshowTask = new SlideshowTimerTask();
				slideshowTimer.scheduleAtFixedRate(slideshowTask, slideshowInterval, slideshowInterval);
				slideshowButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				break;
			case R.id.btn_pause :
				// slideshowTask is null until the slideshow first starts, so this branch needs
				// play to have been pressed before.
				slideshowTask.cancel();
				slideshowTimer.cancel();
				slideshowButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.GONE);
				break;
			case R.id.rlDelete: 
            	// A visible pause button means the slideshow is running. It is stopped so
            	// currentIndex cannot move while the dialog is open, because the confirm listener
            	// reads the index only when it is pressed.
            	if (pauseButton.getVisibility() == View.VISIBLE) {
	            	slideshowTask.cancel();
					slideshowTimer.cancel();
					slideshowButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
            	}
				final Dialog dialog = new Dialog(ViewImageActivity.this, R.style.CustomDialogTheme);
				LayoutInflater inflater = getLayoutInflater();
				@SuppressLint("InflateParams")
				View alertLayout = inflater.inflate(R.layout.delete_dialog, null);
				((TextView)alertLayout.findViewById(R.id.textView1)).setTypeface(AppGlobals.typeface);
				((TextView)alertLayout.findViewById(R.id.tv_dialogText)).setTypeface(AppGlobals.typeface);
				dialog.setContentView(alertLayout);
				alertLayout.findViewById(R.id.rlDelete).setOnClickListener(new ConfirmDeleteListener(dialog));
				alertLayout.findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener(dialog));
				dialog.show();
				break;
			case R.id.rlExport: 
				shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("image/*");
	            File file = new File(images.get(currentIndex).path);
	            // If createFileUri caught a NullPointerException, the stream extra is null.
	            shareIntent.putExtra(Intent.EXTRA_STREAM, createFileUri(getPackageName(), file));
	            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download From Play Store:  Clic to Download \n\n\n https://play.google.com/store/apps/details?id=" + getPackageName());
	            startActivity(Intent.createChooser(shareIntent, "Share Image"));
				break;
			case R.id.rlNext:
            	// Sequential next wraps from the last index to 0; with 5 images, index 4 goes to
            	// 0.
            	if (shuffle) {
            		currentIndex = random.nextInt(imageCount);
            	} else if (currentIndex >= imageCount - 1) {
            		currentIndex = 0;
            	} else {
            		currentIndex++;
            	}
            	viewPager.setCurrentItem(currentIndex);
            	break;
			case R.id.rlPrevious:
            	if (shuffle) {
            		currentIndex = random.nextInt(imageCount);
            	} else if (currentIndex <= 0) {
            		currentIndex = imageCount;
                	currentIndex--;
            	} else {
                	currentIndex--;
            	}
            	viewPager.setCurrentItem(currentIndex);
            	break;
		}
	}

	/**
	 * fillAfter keeps the faded frame on screen, and this listener sets the real visibility only
	 * when the fade ends.
	 */
	final class ShowBarListener implements AnimationListener {
		
		public final void onAnimationEnd(Animation animation) {
			bottomBar.setVisibility(View.VISIBLE);
		}
		public final void onAnimationRepeat(Animation animation) {
		}
		public final void onAnimationStart(Animation animation) {
		}
	}
	
	final class HideBarListener implements AnimationListener {
		
		public final void onAnimationEnd(Animation animation) {
			bottomBar.setVisibility(View.GONE);
		}
		public final void onAnimationRepeat(Animation animation) {
		}
		public final void onAnimationStart(Animation animation) {
		}
	}
	
	/**
	 * Starts DeleteImageTask for the file at currentIndex as it stands when confirm is pressed,
	 * then closes the dialog; the task shows its own progress dialog.
	 */
	final class ConfirmDeleteListener implements OnClickListener {
		private final Dialog dialog;
		ConfirmDeleteListener(Dialog dialog) {
			this.dialog = dialog;
		}
		public final void onClick(View view) {
			new DeleteImageTask(images.get(currentIndex).path).execute();
			dialog.dismiss();
		}
	}
	
	final class CancelClickListener implements OnClickListener {
		private final Dialog dialog;
		CancelClickListener(Dialog dialog) {
			this.dialog = dialog;
		}
		public final void onClick(View view) {
			dialog.dismiss();
		}
	}

	final class ImagePagerAdapter extends PagerAdapter {
	    public ImagePagerAdapter() {
	    }

	    @Override
	    public final int getCount() {
	        // Counts the live list size, unlike imageCount, which was read once in onCreate.
	        return images.size();
	    }

		@Override
	    public final Object instantiateItem(View view, int position) {
	        String path = images.get(position).path;
	        MediaImageView imageView = new MediaImageView(ViewImageActivity.this);
	        // The decode is capped to the screen width and to the height less 100 pixels; a
	        // 1080x1920 screen gives a 1080x1820 bound, and fitCenter scales the image inside it.
	        Glide.with(ViewImageActivity.instance).load(new File(path)).override(screenWidth, screenHeight - 100).fitCenter().into(imageView);
	        ((ViewPager) view).addView(imageView);
	        return imageView;
	    }

	    @Override
	    public final void destroyItem(View view, int position, Object object) {
	        ((ViewPager) view).removeView((ImageView) object);
	    }

	    @Override
	    public final boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	}

	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground deletes
	 * the file and notifies the media scanner off that thread. onPostExecute then updates the list
	 * screen and finishes the activity.
	 */
	public final class DeleteImageTask extends AsyncTask <Void, Void, Void> {
		
		String filePath;
		ProgressDialog progressDialog;
		boolean deleted;
		
		public DeleteImageTask(String filePath) {
			this.filePath = filePath;
		}
		
		@Override
		protected final void onPreExecute() {
			progressDialog = new ProgressDialog(ViewImageActivity.this);
			progressDialog.setMessage("deleting..");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected final Void doInBackground(Void... args) {
			File file = new File(filePath);
			// deleted keeps the result of File.delete; the media scanner is told about the path
			// whether or not deletion succeeded.
			deleted = file.delete();
			AppGlobals.notifyMediaScanner(getApplicationContext(), new File(filePath), "image/*");
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void result) {
			// Dismissal is wrapped in a try so that a failure here does not stop the list update
			// and finish below.
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) { }

			// Removes the entry at the deleted index from the list screen, then closes the viewer.
			// A file that could not be deleted keeps its entry.
			if (deleted) {
				ImagesFragment.instance.adapter.removeItem(currentIndex);
				// The grid's list is this pager's list too, so the pager is told before it lays out again.
				adapter.notifyDataSetChanged();
				ImagesFragment.instance.updateEmptyView();
			}
			images.remove(filePath);
			// The viewer closes whether or not the file was deleted.
			finish();
			super.onPostExecute(result);
		}
	}
	
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		// Keeps the shared cursor equal to the page shown, which is how swipes move the index used
		// by the buttons, the slideshow and delete.
		currentIndex = position;
		try {
			String name = new File(images.get(currentIndex).path).getName();
			if (deleteItem != null) {
				// The delete item, when set, is visible only for file names that start with a
				// letter; an empty name throws and is swallowed, leaving the item as it was.
				if (Character.isLetter(name.toCharArray()[0])) {
					deleteItem.setVisible(true);
				} else {
					deleteItem.setVisible(false);
				}
			}
		} catch (Exception e) { }
	}
    
    // Fades pages in and out as they scroll; pages outside [-1, 1] are hidden.
    final class AlphaPageTransformer implements ViewPager.PageTransformer {

        private float alpha = 0.3f;

        @Override
        public final void transformPage(View view, float position) {
            if (position < -1f || position > 1f) {
                view.setAlpha(0);
            } else {
                // Alpha rises linearly from 0.3 at offset ±1 to 1 at the centre; at position 0.5
                // it is 0.3 + 0.7 × 0.5 = 0.65.
                float a = alpha + (1 - alpha) * (1 - Math.abs(position));
                view.setAlpha(a);
            }
        }
    }
    
    /**
     * Fades the bar out if it is visible, otherwise in. The listeners change visibility only when
     * the fade ends, so a second toggle during a fade still sees the old visibility.
     */
    public final void toggleBottomBar() {
		Animation fadeOut = AnimationUtils.loadAnimation(instance, android.R.anim.fade_out);
		Animation fadeIn = AnimationUtils.loadAnimation(instance, android.R.anim.fade_in);
		fadeOut.setFillAfter(true);
		fadeIn.setFillAfter(true);
		fadeOut.setAnimationListener(new HideBarListener());
		fadeIn.setAnimationListener(new ShowBarListener());
		if (bottomBar.getVisibility() == View.VISIBLE) {
			bottomBar.startAnimation(fadeOut);
			return;
		}
		bottomBar.startAnimation(fadeIn);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

}
