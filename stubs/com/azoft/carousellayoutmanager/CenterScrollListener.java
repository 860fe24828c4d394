/*
 * Stand-in for CenterScrollListener of the carousel layout manager library
 * (com.azoft.carousellayoutmanager), which no served package holds: when a scroll of the carousel
 * stops between two items, it slides on to centre the nearer one.
 */
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            int offset = ((CarouselLayoutManager) layoutManager).offsetToCenter();
            if (offset != 0)
                recyclerView.smoothScrollBy(offset, 0);
        }
    }
}
