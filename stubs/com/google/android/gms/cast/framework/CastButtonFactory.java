/*
 * Stand-in for Google Cast's route button (play-services-cast-framework): there is no cast
 * device here, so the cast item stays hidden. Besides the menu set-up, the route items set up
 * so far (held weakly, changed under the lock) and the set-up of one item, as the radioapp's
 * stations screen calls them.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CastButtonFactory {

    public static final List<WeakReference<MenuItem>> routeItems = new ArrayList<>();
    public static final Object lock = new Object();

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null)
            item.setVisible(false);
        return item;
    }

    /** Readies the item's route button. */
    public static void setUpMediaRouteButton(Context context, MenuItem item) {
        item.setVisible(false);
    }
}
