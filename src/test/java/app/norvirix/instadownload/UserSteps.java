/*
 * Helpers that drive the app as a user would under Robolectric. save writes small real pictures
 * into one shared fake SD card, first calling useCard to point external storage there and empty
 * the folder. waitFor polls a condition while running what background work posts to the main
 * looper. swipe fakes a horizontal drag with motion events, then advances the clock so a pager
 * settles.
 */
package app.norvirix.instadownload;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class UserSteps {
    // one card for all tests, as FileProvider keeps the first roots it saw
    static final File CARD = new File("target/sdcard").getAbsoluteFile();
    public static final File DIR = new File(CARD, "Pictures/InstaDownload");
    /**
     * Content URI prefix the tests expect for files in DIR; they append the file name, e.g. URI +
     * "p1.jpg".
     */
    public static final String URI = "content://app.norvirix.instadownload.provider/external/Pictures/InstaDownload/";

    /** A small real picture in Pictures/InstaDownload; a test's first one finds it empty. */
    public static File save(String name, long modifiedSeconds) throws Exception {
        // Storage is not yet CARD at a test's first save, so the folder is emptied once there;
        // later saves in the same test keep the earlier files.
        if (!CARD.equals(Environment.getExternalStorageDirectory())) {
            useCard();
        }
        File file = new File(DIR, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap is encoded as PNG when the name ends in .png, otherwise as JPEG at
            // quality 90, so the file is a decodable image of that type.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Seconds become milliseconds: 3000 gives 3000000 ms, which lets tests fix the date order.
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** Points the external storage at the one card, with an empty Pictures/InstaDownload. */
    public static void useCard() {
        ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
        // Both the storage root and the public directory resolve to CARD, so DIR is found through
        // either one.
        ShadowEnvironment.setExternalStoragePublicDirectory(CARD.toPath());
        DIR.mkdirs();
        // Removes pictures left by earlier tests, since every test shares CARD.
        for (File old : DIR.listFiles()) {
            old.delete();
        }
    }

    /** Lets background work finish and runs what it posts (five seconds at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. The loop ends early once done is true and
        // returns without error on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Posts from background threads only run when the main looper idles.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Drags across the view between two fractions of its width, then lets it settle. */
    public static void swipe(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Twelve events 20 ms apart: i=0 is DOWN, 1 to 10 are MOVE, 11 is UP.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Math.min caps the fraction at 1, so UP lands where the last MOVE did. For from 0.8
            // and to 0.2 on a 100 px view: i=0 gives x=80, i=5 gives 50, and i=10 and 11 give 20.
            float x = (from + (to - from) * Math.min(i, 10) / 10) * view.getWidth();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, view.getHeight() / 2f, 0));
        }
        for (int frame = 0; frame < 3; frame++) { // drawn frames end a pager's settling scroll
            // Each round moves the fake clock 500 ms, running due posts, then computeScroll steps
            // the scroller as a drawn frame would.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            view.computeScroll();
        }
    }
}
