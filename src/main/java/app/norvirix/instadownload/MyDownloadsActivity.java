/*
 * Two-page screen for saved media: a ViewPager fed by DownloadsPagerAdapter shows ImagesFragment
 * on page 0 and VideosFragment on page 1, and a MaterialTabHost shows matching tabs. Selecting a
 * tab moves the pager and swiping the pager selects the tab, so the two stay in step. onCreate
 * also publishes the activity through the static instance field and stores the screen size in
 * AppGlobals. It shows a usage hint on early launches, driven by two preference flags. The screen
 * is kept on from creation until onDestroy clears the flag.
 */
package app.norvirix.instadownload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.utils.common.AppGlobals;
import app.images.ImagesFragment;
import app.images.VideosFragment;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

public class MyDownloadsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, MaterialTabListener {
	/**
	 * Indexed by the tab loop in onCreate for positions 0 and 1, so it needs at least as many
	 * entries as the adapter's page count.
	 */
	String[] tabNames = { "PICTURES", "VIDEOS" };
	CharSequence[] tabLabels = { "PICTURES", "VIDEOS" };

	/**
	 * Points at the most recently created downloads screen; it is assigned in onCreate and not
	 * cleared anywhere in this class.
	 */
	public static MyDownloadsActivity instance;

	MaterialTabHost tabHost;
	DownloadsPagerAdapter pagerAdapter;
	ViewPager pager;
	/**
	 * Set to true in onPause; nothing in this class resets it to false.
	 */
	boolean paused;
	int rateCount;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onTabSelected(MaterialTab tab) {
		// Tab to pager: the tab's position is used directly as the page index, so tab order must
		// match the adapter's page order.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(MaterialTab tab) {
	}

	@Override
	public void onTabUnselected(MaterialTab tab) {
	}

	@Override
	public void onPageSelected(int position) {
		// Pager to tab: keeps the highlighted tab in step when the user swipes instead of tapping.
		tabHost.setSelectedNavigationItem(position);
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_my_downloads);

		instance = this;

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These global pixel sizes are read elsewhere, for example by StoryViewerActivity's
		// wallpaper task when it suggests wallpaper dimensions.
		AppGlobals.screenWidth = dm.widthPixels;
		AppGlobals.screenHeight = dm.heightPixels;

		tabHost = (MaterialTabHost) findViewById(R.id.tabHost);
		pager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new DownloadsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		tabHost.setBG(R.drawable.background);
		tabHost.setAccentColor(Color.BLACK);
		tabHost.setPrimaryColor(getResources().getColor(R.color.top_bg));
		pager.setOnPageChangeListener(this);
		// The bound of 2 must agree with tabNames and with DownloadsPagerAdapter.getCount, or tabs
		// and pages fall out of step.
		for (int i = 0; i < 2; i++) {
			tabHost.addTab(tabHost.newTab().setText(tabNames[i]).setTabListener(this));
		}

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.rateCount = preferences.getInt("rateCount", 0);
		this.editor = preferences.edit();
		// Together with the next block this shows the hint on the first two launches only. Launch
		// 1: isFirstTime2 defaults to false, isFirstTime1 defaults to true, so the hint shows and
		// the flags become 1=false, 2=true. Launch 2: this block shows it and clears 2. Launch 3:
		// neither runs.
		if (this.preferences.getBoolean("isFirstTime2", false)) {
			Toast.makeText(getApplicationContext(), "click on saved items to view or long click to get more options", Toast.LENGTH_LONG).show();
			this.editor.putBoolean("isFirstTime2", false);
			this.editor.commit();
		}
		// This block must come after the one above; in the other order the first launch would set
		// isFirstTime2 and then show the hint a second time at once.
		if (this.preferences.getBoolean("isFirstTime1", true)) {
			Toast.makeText(getApplicationContext(), "click on saved items to view or long click to get more options", Toast.LENGTH_LONG).show();
			this.editor.putBoolean("isFirstTime1", false);
			this.editor.putBoolean("isFirstTime2", true);
			this.editor.commit();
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
	public void onDestroy() {
		// Undoes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The action bar's home/up button is handled the same way as the back key.
		if (item.getItemId() == android.R.id.home) {

			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * FragmentStatePagerAdapter may drop off-screen fragments and call getItem again, so each call
	 * builds a fresh fragment instead of reusing one.
	 */
	final class DownloadsPagerAdapter extends FragmentStatePagerAdapter {
		public DownloadsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new ImagesFragment();
				case 1:
					return new VideosFragment();

			}
			// Reached only for positions other than 0 and 1, which getCount keeps the pager from
			// requesting.
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

}
