/*
 * Adapts android.widget.Scroller, which has no overscroll, to the ScrollDelegate interface by
 * forwarding every call to one Scroller created in the constructor.
 */
package app.scroll;

import android.content.Context;
import android.widget.Scroller;

public final class ScrollerDelegate extends ScrollDelegate {

    private final Scroller scroller;

    public ScrollerDelegate(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public final void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // The fling position is clamped to the min and max bounds given here.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public final boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    @Override
    public final void abortAnimation() {
        // Freezes the scroller at its current position instead of jumping to the final one, as
        // Scroller.abortAnimation would.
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
