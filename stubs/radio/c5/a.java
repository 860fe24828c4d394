/*
 * Stand-in for Google Cast's route button set-up (play-services-cast-framework), as its callers use
 * it: the menu items set up (held weakly, changed under the lock) and a(), which readies an item's
 * route button. There is no cast device here, so the item stays hidden.
 */
package radio.c5;

import android.content.Context;
import android.view.MenuItem;

import java.util.ArrayList;

public final class a {

    public static final ArrayList a = new ArrayList();
    public static final Object b_2 = new Object();

    public static void a(Context context, MenuItem item) {
        item.setVisible(false);
    }
}
