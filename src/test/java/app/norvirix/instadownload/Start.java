/*
 * Follows the launch chain without naming screen classes. The launcher intent's component is built
 * as an activity, and whatever it starts after four simulated seconds is built next. The main
 * screen then gets about two seconds of real time, with the looper idled, so background loads can
 * post their results before the decor view is drawn to a bitmap.
 */
package app.norvirix.instadownload;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device does: the launcher activity with the storage permissions
 * granted, then whatever it opens. Writes the main screen to target/main-screen.png. Run with
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false (not part of the suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // getLaunchIntentForPackage resolves the manifest's launcher activity, so the first class
        // built is whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName());
        // Four seconds is the splash delay; a shorter idle leaves getNextStartedActivity null, and
        // the next build fails.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Twenty passes of a 100 ms real sleep plus a looper idle let off-thread work finish and
        // let its posted updates run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        View root = main.getWindow().getDecorView();
        // In native graphics mode the drawing yields real pixels; PNG is lossless, so the quality
        // value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + main.getClass().getSimpleName() + " (splash finished: " + splash.isFinishing() + "); screen in target/main-screen.png");
    }
}
