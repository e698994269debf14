// Small stand-in for the it.neokree.materialtabs library, written for this app.
// A horizontal row of equal-width tabs; tapping one (or setSelectedNavigationItem) selects it
// and tells the tabs' listeners, as the original tab host does.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<MaterialTab>();
    private int selected = -1;
    private int accentColor = Color.WHITE;
    private int primaryColor = Color.TRANSPARENT;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setBG(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        refresh();
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(final MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        tab.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedNavigationItem(tab.position);
            }
        });
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selected < 0) {
            selected = 0; // the first tab starts selected, without calling its listener
        }
        refresh();
    }

    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        MaterialTab tab = tabs.get(position);
        if (position == selected) {
            if (tab.listener != null) {
                tab.listener.onTabReselected(tab);
            }
            return;
        }
        MaterialTab old = selected >= 0 ? tabs.get(selected) : null;
        selected = position;
        refresh();
        if (old != null && old.listener != null) {
            old.listener.onTabUnselected(old);
        }
        if (tab.listener != null) {
            tab.listener.onTabSelected(tab);
        }
    }

    /** Colours every tab; text is black or white, whichever reads better on the primary colour. */
    private void refresh() {
        int lum = (Color.red(primaryColor) * 299 + Color.green(primaryColor) * 587
                + Color.blue(primaryColor) * 114) / 1000;
        boolean light = Color.alpha(primaryColor) > 0 && lum > 160;
        int textColor = light ? Color.BLACK : Color.WHITE;
        for (MaterialTab tab : tabs) {
            tab.view.setBackgroundColor(primaryColor);
            tab.update(tab.position == selected, accentColor, textColor);
        }
    }
}
