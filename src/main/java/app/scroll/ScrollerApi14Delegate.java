/*
 * OverScroller-backed delegate whose offset computation always forwards a single call straight to
 * the scroller.
 */
package app.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ScrollerApi14Delegate extends OverScrollerDelegate {
    public ScrollerApi14Delegate(Context context) {
        super(context);
    }

    @Override
    public final boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
