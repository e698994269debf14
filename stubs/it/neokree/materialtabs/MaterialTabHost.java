// Small stand-in for the it.neokree.materialtabs library, written for this app.
// A horizontal row of equal-width tabs; tapping one (or setSelectedNavigationItem) selects it
// and tells the tabs' listeners.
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
    private int selected; // the first tab starts selected, without calling its listener
    private int accentColor = Color.WHITE;
    private int primaryColor = Color.TRANSPARENT;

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
        refresh();
    }

    public void setSelectedNavigationItem(int position) {
        MaterialTab tab = tabs.get(position);
        if (position == selected) {
            tab.listener.onTabReselected(tab);
            return;
        }
        MaterialTab old = tabs.get(selected);
        selected = position;
        refresh();
        old.listener.onTabUnselected(old);
        tab.listener.onTabSelected(tab);
    }

    /** Colours every tab: the primary colour behind, the accent colour for text and underline. */
    private void refresh() {
        for (MaterialTab tab : tabs) {
            tab.view.setBackgroundColor(primaryColor);
            tab.update(tab.position == selected, accentColor);
        }
    }
}
