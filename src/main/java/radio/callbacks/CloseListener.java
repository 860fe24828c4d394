package radio.callbacks;

import androidx.appcompat.widget.SearchView;

import com.garrorel.radioapp.ui.stations.StationsFragment;

/** Closing the search shows every station again (3: the stations screen). */
public final class CloseListener implements SearchView.OnCloseListener {
    private final int kind;
    private final StationsFragment fragment;

    public CloseListener(int kind, StationsFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onClose() {
        fragment.getViewModel().setQuery("");
        return false;
    }
}
