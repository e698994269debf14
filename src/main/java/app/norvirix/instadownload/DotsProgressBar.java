/*
 * Custom view that draws a horizontal row of filled circles, one white among pink, as a busy
 * indicator. A Handler runnable built in the constructor advances activeIndex and invalidates the
 * view. onDraw then paints the row centred, using the width recorded in onMeasure. Sizes are fixed
 * in pixels and the dot count defaults to 6.
 */
package app.norvirix.instadownload;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeIndex;
    private Runnable animator;
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotCount;
    private int direction;
    /**
     * Gap between dots and dot radius, both in pixels.
     */
    private int dotSpacing = 7;
    private float dotRadius = 8f;
    private int viewHeight;
    private int viewWidth;
    private Handler handler = new Handler();

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dotCount = 6;
        this.activeIndex = 0;
        this.direction = 1;
        // Moves the highlighted dot back and forth across the row
        this.animator = new Runnable() {
            public void run() {
                activeIndex +=  direction;
                // Bounces off the ends without repeating them. With 6 dots the index runs 0 to 5,
                // then 6 turns into 4 going left, and on the way back -1 turns into 1 going right.
                if (activeIndex < 0) {
                    activeIndex = 1;
                    direction = 1;
                } else if (activeIndex > dotCount -1) {
                    // With a single dot, dotCount - 2 is negative, so the index stays at 0 and the
                    // direction is reset.
                    if (dotCount - 2 >=0 ){
                        activeIndex = dotCount - 2;
                        direction = -1;
                    }else{
                        activeIndex = 0;
                        direction = 1;
                    }
                }
                invalidate();
                handler.postDelayed(animator, 300);
            }
        };

        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(Color.WHITE);
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(Color.parseColor("#c2185b"));
        // Starts at -1 so the first tick, adding direction 1, highlights dot 0.
        activeIndex = -1;
        handler.removeCallbacks(animator);
        // The animator reposts itself every 300 ms from construction until the view is detached.
        handler.post(animator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(animator);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the row. With width 200, 6 dots, radius 8 and spacing 7 the first centre is
        // (200 - 96 - 35) / 2 + 8 = 42.5, and each later dot is 23 further right.
        float cx = (this.viewWidth - dotCount * dotRadius * 2 - (dotCount - 1) * dotSpacing) / 2 + dotRadius;
        // Integer division: a height of 17 puts the centre at 8.
        float cy = this.viewHeight / 2;
        for (int i = 0; i < dotCount; i++) {
            Paint paint;
            if (i == activeIndex) {
                paint = activePaint;
            }else {
                paint = inactivePaint;
            }
            canvas.drawCircle(cx, cy, dotRadius, paint);
            cx += dotRadius * 2 + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The requested height is ignored; the view is always one dot tall plus vertical padding,
        // for example 16 + 0 + 0 = 16.
        this.viewHeight = (int) dotRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * Does not redraw by itself. The next animator tick repaints, and if the old index is now out
     * of range the bounce logic clamps it.
     */
    public void setDotsCount(int count) {
        this.dotCount = count;
    }
}
