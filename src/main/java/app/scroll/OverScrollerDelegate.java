/*
 * Adapts android.widget.OverScroller to the ScrollDelegate interface, forwarding each operation to
 * one scroller created in the constructor.
 */
package app.scroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerDelegate extends ScrollDelegate {

    /**
     * Protected so that a subclass can call the scroller directly.
     */
    protected final OverScroller scroller;
    private boolean pendingFirstCompute = false;

    public OverScrollerDelegate(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public final void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // Both overscroll distances are 0, so the fling stays within the given min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    @Override
    public boolean computeScrollOffset() {
        if (pendingFirstCompute) {
            scroller.computeScrollOffset();
            pendingFirstCompute = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public final void abortAnimation() {
        // Stops at the current position rather than jumping to the end, unlike abortAnimation on
        // the scroller.
        scroller.forceFinished(true);
    }

    @Override
    public final boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public final int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public final int getCurrY() {
        return scroller.getCurrY();
    }

}
