/*
 * Stand-in for CarouselZoomPostLayoutListener of the carousel layout manager library
 * (com.azoft.carousellayoutmanager), which no served package holds: the centre item at full size,
 * the others smaller the farther they are.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float offset) {
        float scale = 1 / (1 + 0.4f * Math.abs(offset));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
