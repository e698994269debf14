// Small stand-in for the it.neokree.materialtabs library, written for this app.
// Callback a MaterialTab reports taps to: selected, reselected, or unselected.
package it.neokree.materialtabs;

public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);

    void onTabReselected(MaterialTab tab);

    void onTabUnselected(MaterialTab tab);
}
