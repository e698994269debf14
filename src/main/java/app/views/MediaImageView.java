/*
 * Differs from a plain ImageView only in FIT_CENTER, which keeps the picture's aspect ratio.
 */
package app.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * The page view of the picture viewers: the whole picture, centred.
 */
public class MediaImageView extends ImageView {
    public MediaImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
