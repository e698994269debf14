/*
 * Puts three ScrollDelegate implementations through the same checks. A fling must move x forward
 * on every frame, keep y within its bounds and stop in place on abortAnimation. Left to run, it
 * must end exactly at the maximum bounds. Time only passes through advance, which moves
 * Robolectric's clock.
 */
package app.scroll;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollDelegateTest {

    @Test
    public void eachDelegateFlingsWithinBoundsAndAbortStopsWhereItIs() {
        ScrollDelegate[] delegates = {
                new ScrollerDelegate(RuntimeEnvironment.getApplication()),
                new OverScrollerDelegate(RuntimeEnvironment.getApplication()),
                new ScrollerApi14Delegate(RuntimeEnvironment.getApplication())};
        for (ScrollDelegate delegate : delegates) {
            // Velocity 4000 by 3000 px/s from the origin, bounded to x 0 to 500 and y 0 to 300.
            delegate.fling(0, 0, 4000, 3000, 0, 500, 0, 300);
            assertFalse(delegate.isFinished());

            int lastX = 0;
            for (int i = 0; i < 3; i++) {
                advance(40);
                // true means the fling is still running; each 40 ms step must push x further.
                assertTrue(delegate.computeScrollOffset());
                assertTrue(delegate.getCurrX() > lastX);
                lastX = delegate.getCurrX();
            }
            int y = delegate.getCurrY();
            assertTrue(y > 0 && y <= 300);

            delegate.abortAnimation();
            assertTrue(delegate.isFinished());
            // After the abort, the position must equal the last computed one, not the fling's end.
            assertEquals(lastX, delegate.getCurrX());
            assertEquals(y, delegate.getCurrY());

            delegate.fling(0, 0, 4000, 3000, 0, 500, 0, 300);
            // Up to 100 steps of 100 ms, ten seconds of fake time; the loop stops once
            // computeScrollOffset reports the fling done.
            for (int i = 0; i < 100 && delegate.computeScrollOffset(); i++) {
                advance(100);
            }
            assertTrue(delegate.isFinished());
            // The fling must end clamped exactly at maxX 500 and maxY 300.
            assertEquals(500, delegate.getCurrX());
            assertEquals(300, delegate.getCurrY());
        }
    }

    private static void advance(long millis) {
        // Advances the paused main looper's clock by millis and runs whatever falls due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
