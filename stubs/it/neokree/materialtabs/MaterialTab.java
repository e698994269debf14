// Small stand-in for the it.neokree.materialtabs library, written for this app.
// One tab: a centred TextView that draws an underline in the accent colour while selected.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

public class MaterialTab {
    final TextView view;
    final Paint indicator = new Paint();
    MaterialTabListener listener;
    int position;
    boolean selected;

    MaterialTab(Context context) {
        view = new TextView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (selected) {
                    float bar = 3 * getResources().getDisplayMetrics().density;
                    canvas.drawRect(getScrollX(), getHeight() - bar, getScrollX() + getWidth(), getHeight(), indicator);
                }
            }
        };
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
    }

    /**
     * This stub shows the text as given, unlike the library's tab, which upper-cases it.
     */
    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    /** Applies the selected state: full-strength bold text and the accent underline. */
    void update(boolean selected, int accentColor) {
        this.selected = selected;
        indicator.setColor(accentColor);
        view.setTextColor(selected ? accentColor : (accentColor & 0x00FFFFFF) | 0x99000000);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.invalidate();
    }
}
