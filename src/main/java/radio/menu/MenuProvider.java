package radio.menu;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A screen's part of the options menu: androidx.core's MenuProvider, which core 1.6 lacks. The host
 * (radio.base.NavHostActivity) calls it when the menu is made, prepared and an item is chosen.
 */
public interface MenuProvider {

    /** Puts the screen's items in the menu. */
    void onCreateMenu(Menu menu, MenuInflater menuInflater);

    /** The item was chosen; true when this screen handled it. */
    boolean onMenuItemSelected(MenuItem menuItem);

    /** Updates the items before the menu shows. */
    default void onPrepareMenu(Menu menu) {
    }
}
