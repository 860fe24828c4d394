/*
 * Holds a menu item view, a slot index and a color filter; when run, it sets the filter on the
 * compound drawable in that slot.
 */
package com.garrorel.radioapp.ui.main_view;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.menu.ActionMenuItemView;

/** Tints one of a toolbar item's compound drawables, run from the item view's queue. */
public final class CompoundDrawableTint implements Runnable {
    private final int index;
    private final ActionMenuItemView view;
    private final ColorFilter filter;

    public CompoundDrawableTint(int index, ActionMenuItemView view, ColorFilter filter) {
        this.index = index;
        this.view = view;
        this.filter = filter;
    }

    @Override
    public void run() {
        // getCompoundDrawables returns the left, top, right and bottom drawables, so index must be
        // 0 to 3 (1 is the top one). An empty slot is skipped rather than failing.
        Drawable drawable = view.getCompoundDrawables()[index];
        if (drawable != null)
            drawable.setColorFilter(filter);
    }
}
