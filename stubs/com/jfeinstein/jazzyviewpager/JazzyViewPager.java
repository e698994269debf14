// Small stand-in for the com.jfeinstein.jazzyviewpager library, written for this app.
// A ViewPager that keeps a position-to-page map (field pages) and, for the CubeOut effect,
// turns pages like the outside of a cube through a PageTransformer.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {
    public enum TransitionEffect { CubeOut }

    /** Page objects by position; the app's adapter fills it in instantiateItem. */
    public HashMap<Integer, Object> pages = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the effect argument and always installs the cube-out transformer, unlike
     * the library, which applies the effect passed in.
     */
    public void setTransitionEffect(TransitionEffect effect) {
        setPageTransformer(false, new CubeOutTransformer());
    }

    /** Returns the page stored for position, or null when there is none. */
    public View findViewFromObject(int position) {
        return (View) pages.get(position);
    }

    static class CubeOutTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0f);
                return;
            }
            page.setAlpha(1f);
            page.setPivotX(position < 0 ? page.getWidth() : 0);
            page.setPivotY(page.getHeight() / 2f);
            page.setRotationY(90f * position);
        }
    }
}
