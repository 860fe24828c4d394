package radio.bb;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.menu.ActionMenuItemView;

/** Tints one of a toolbar item's compound drawables, run from the item view's queue. */
public final class i implements Runnable {
    private final int index;
    private final int kind;
    private final ActionMenuItemView view;
    private final ColorFilter filter;

    public i(int index, int kind, ActionMenuItemView view, ColorFilter filter) {
        this.index = index;
        this.kind = kind;
        this.view = view;
        this.filter = filter;
    }

    @Override
    public void run() {
        Drawable drawable = view.getCompoundDrawables()[index];
        if (drawable != null)
            drawable.setColorFilter(filter);
    }
}
