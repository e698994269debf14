/*
 * Replaces WallpaperManager.setBitmap with a recorder: the bitmap goes into the static field set
 * for tests to inspect, 1 is always returned, and crop, backup and which are ignored.
 */
package app.norvirix.instadownload;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric 4.18.1's WallpaperManager shadow needs a class SDK 35 lacks. */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    static Bitmap set;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
        set = bitmap;
        return 1;
    }
}
