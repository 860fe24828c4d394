/*
 * Stand-in for the item click helper of the carousel layout manager library
 * (com.azoft.carousellayoutmanager), which no served package holds, under the name the dock screen
 * uses: it tells a click on the centre item from a click on another item.
 */
package carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

public final class CarouselClickHelper {

    public interface ClickListener {
        void onCenterClick(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View v);

        /** An item beside the centre was clicked. */
        void onCenterChanged(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View v);
    }

    /** Clicks on the items of the carousel, while they are shown, go to the listener. */
    public static void attach(ClickListener listener, RecyclerView recyclerView, CarouselLayoutManager layoutManager) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (recyclerView.getChildAdapterPosition(v) == layoutManager.getCenterItemPosition())
                        listener.onCenterClick(recyclerView, layoutManager, v);
                    else
                        listener.onCenterChanged(recyclerView, layoutManager, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }
}
