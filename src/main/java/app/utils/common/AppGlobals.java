/*
 * A static holder that initialises nothing itself: screenWidth and screenHeight stay 0 and
 * typeface stays null until a screen assigns them.
 */
package app.utils.common;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Values shared between screens: the screen size, the app font, and the media scanner call used
 * after a file is saved or deleted.
 */
public final class AppGlobals {
    public static int screenWidth;
    public static int screenHeight;
    public static Typeface typeface;

    /**
     * Asks the media scanner to scan the file, so the gallery adds a new file or drops a deleted
     * one.
     */
    public static void notifyMediaScanner(Context context, File file, String mimeType) {
        // With a null callback, the caller never learns when or whether the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }
}
