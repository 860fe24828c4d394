/*
 * Resets the stations fragment's query to empty on close; returning false lets the SearchView
 * still clear and collapse itself as usual.
 */
package radio.callbacks;

import androidx.appcompat.widget.SearchView;

import com.garrorel.radioapp.ui.stations.StationsFragment;

/** Closing the search shows every station again. */
public final class CloseListener implements SearchView.OnCloseListener {
    private final StationsFragment fragment;

    public CloseListener(StationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onClose() {
        fragment.getViewModel().setQuery("");
        return false;
    }
}
