/*
 * Stand-in for CarouselLayoutManager of the carousel layout manager library
 * (com.azoft.carousellayoutmanager), which no served package holds. Only the members the dock
 * screen calls, written from its calls: a RecyclerView layout manager that lays the items out in a
 * row, the one in the middle centred, each transformed by its distance from the centre, scrolls
 * them sideways (round, in a circle layout), and reports the centre item when a scroll settles.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;

    /** Transforms an item placed offset items away from the centre (negative: to the left). */
    public interface PostLayoutListener {
        void transformChild(View child, float offset);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final boolean circle;
    private int maxVisibleItems = 2;
    private PostLayoutListener postLayoutListener;
    private final List<OnCenterItemSelectionListener> listeners = new ArrayList<>();
    /** The scroll in pixels: item i is centred at i * itemWidth. */
    private int scroll;
    private int itemWidth;
    private int pendingPosition = RecyclerView.NO_POSITION;
    /** The centre item as the listeners know it; scrolls the app asks for set it beforehand. */
    private int reportedCenter = RecyclerView.NO_POSITION;

    /** Lays out in a row (the one orientation the app uses); a circle layout goes round. */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        circle = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    /** How many items show on each side of the centre one. */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        listeners.add(listener);
    }

    /** The item nearest the centre, NO_POSITION without items. */
    public int getCenterItemPosition() {
        int count = getItemCount();
        if (count == 0 || itemWidth == 0)
            return count == 0 ? RecyclerView.NO_POSITION : Math.max(0, pendingPosition);
        return Math.floorMod(Math.round(scroll / (float) itemWidth), count);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (itemWidth == 0) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemWidth = Math.max(1, getDecoratedMeasuredWidth(first));
            recycler.recycleView(first);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scroll = pendingPosition * itemWidth;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        if (!circle)
            scroll = Math.max(0, Math.min(scroll, (state.getItemCount() - 1) * itemWidth));
        fill(recycler, state.getItemCount());
        if (reportedCenter == RecyclerView.NO_POSITION)
            reportedCenter = getCenterItemPosition();
    }

    /** Places the items around the centre for the current scroll. */
    private void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        float center = scroll / (float) itemWidth;
        Set<Integer> placed = new HashSet<>();
        for (int k = (int) Math.floor(center) - maxVisibleItems; k <= (int) Math.ceil(center) + maxVisibleItems; k++) {
            int position = circle ? Math.floorMod(k, count) : k;
            if (position < 0 || position >= count || !placed.add(position))
                continue;
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child), height = getDecoratedMeasuredHeight(child);
            float offset = k - center;
            int left = Math.round(getWidth() / 2f + offset * itemWidth - width / 2f);
            int top = (getHeight() - height) / 2;
            layoutDecorated(child, left, top, left + width, top + height);
            if (postLayoutListener != null)
                postLayoutListener.transformChild(child, offset);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || state.getItemCount() == 0)
            return 0;
        int target = scroll + dx;
        if (!circle)
            target = Math.max(0, Math.min(target, (state.getItemCount() - 1) * itemWidth));
        int consumed = target - scroll;
        scroll = target;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        reportedCenter = position;
        if (itemWidth == 0)
            pendingPosition = position;
        else
            scroll = position * itemWidth;
        requestLayout();
    }

    /** Slides the nearest way (round, in a circle) until the item is centred. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        reportedCenter = position;
        int count = getItemCount();
        int steps = position - getCenterItemPosition();
        if (circle && Math.abs(steps) > count / 2)
            steps -= Integer.signum(steps) * count;
        recyclerView.smoothScrollBy(steps * itemWidth + offsetToCenter(), 0);
    }

    /** The scroll that centres the item nearest the centre. */
    int offsetToCenter() {
        return itemWidth == 0 ? 0 : Math.round(scroll / (float) itemWidth) * itemWidth - scroll;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE)
            return;
        int center = getCenterItemPosition();
        if (center != reportedCenter) {
            reportedCenter = center;
            for (OnCenterItemSelectionListener listener : listeners)
                listener.onCenterItemChanged(center);
        }
    }
}
