/*
 * Applies one fixed inset on all four sides through getItemOffsets, so neighbouring items end up
 * twice the inset apart.
 */
package app.adapter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the same small gap on every side of each grid item.
 */
public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * 2 dp in pixels from the system metrics, e.g. 4 px at density 2.0.
     */
    private final int spacing = (int) (2 * Resources.getSystem().getDisplayMetrics().density);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
