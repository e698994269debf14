/*
 * Declares the fling-and-poll interface shared by scroller wrappers: start a fling, then
 * repeatedly compute offsets and read positions.
 */
package app.scroll;

public abstract class ScrollDelegate {

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY);

    /**
     * Callers poll this each frame; it returns true while the animation is still running, and they
     * then read getCurrX and getCurrY.
     */
    public abstract boolean computeScrollOffset();

    public abstract void abortAnimation();

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
