/*
 * Recomputes the activity's content padding only when a layout pass moves the toolbar's bottom
 * edge; moving its top, left or right edges alone triggers nothing.
 */
package com.garrorel.radioapp.ui.main_view;

import android.view.View;

/** The toolbar's size changed: the content below it is padded anew. */
public final class ToolbarLayoutListener implements View.OnLayoutChangeListener {
    private final MainActivity activity;

    public ToolbarLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        if (bottom != oldBottom)
            activity.updateContentPadding();
    }
}
