/*
 * Stand-in for Google Cast's route button (play-services-cast-framework): there is no cast
 * device here, so the cast item stays hidden.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null)
            item.setVisible(false);
        return item;
    }
}
