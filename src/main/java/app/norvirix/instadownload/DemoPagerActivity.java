/*
 * Shows an intro slideshow of three drawables in a ViewPager, with a row of dot indicators that
 * follows the current page. onCreate builds the adapter and then adds one ImageView dot for each
 * adapter image. onPageSelected repaints every dot and swaps the next button for the finish button
 * on the last page. pageCount and dotViews must match the adapter's page count, because
 * onPageSelected indexes dotViews by page position. The finish button goes through onBackPressed,
 * which closes the activity.
 */
package app.norvirix.instadownload;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class DemoPagerActivity extends Activity implements ViewPager.OnPageChangeListener{
    private ImageButton finishButton;
    private ImageButton nextButton;
    /**
     * Copied from the adapter's image count in onCreate; it bounds both dot loops and detects the
     * last page.
     */
    private int pageCount;
    private ImageView[] dotViews;
    private ViewPager viewPager;
    private DemoPagerAdapter introAdapter;
    private LinearLayout dotsContainer;
    /**
     * Order here is the page order; its length sets the number of pages and dots.
     */
    private int[] introImages = {R.drawable.intro1, R.drawable.intro2, R.drawable.intro3};

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets every dot first, so only the newly selected one ends up highlighted.
        for(int i = 0; i < pageCount; i++) {
           dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }
        dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        // With three pages, position 2 is the last one, so the next button hides and the finish
        // button appears.
        if (position + 1 == pageCount) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_demo_pager);
        viewPager = (ViewPager) findViewById(R.id.pager_introduction);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        finishButton = (ImageButton) findViewById(R.id.btn_finish);
        nextButton.setOnClickListener(new NextClickListener());
        finishButton.setOnClickListener(new FinishClickListener());
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        introAdapter = new DemoPagerAdapter(this, introImages);
        viewPager.setAdapter(introAdapter);
        viewPager.setCurrentItem(0);
        // The listener is attached after setCurrentItem(0), so no selection callback fires for the
        // first page; the dot for page 0 is highlighted by hand at the end of onCreate.
        viewPager.setOnPageChangeListener(this);

        // Read after the adapter exists; dotViews is sized from it so indexes 0 to pageCount - 1
        // are always valid.
        pageCount = introAdapter.images.length;
        dotViews = new ImageView[pageCount];

        for (int i=0;i<pageCount;i++)
        {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not density-scaled units.
            params.setMargins(4, 0, 4, 0);
            dotsContainer.addView(dotViews[i], params);
        }
        // Marks the first page, since onPageSelected has not run for it.
        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(view, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    final class NextClickListener implements View.OnClickListener {
        NextClickListener(){
        }
        @Override
        public final void onClick(View view) {
            // Advances one page; the button is hidden on the last page, so this is normally not
            // pressed there.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    final class FinishClickListener implements View.OnClickListener {
        FinishClickListener(){
        }
        @Override
        public final void onClick(View view) {
            // Leaves through the normal back handling, which finishes the activity.
            onBackPressed();
        }
    }
}
