// Small stand-in for the com.jfeinstein.jazzyviewpager library, written for this app.
// A plain FrameLayout that may wrap a pager page; the app reads the page back via getChildAt(0).
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no page outline, unlike the library's container.
 */
public class OutlineContainer extends FrameLayout {
    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
