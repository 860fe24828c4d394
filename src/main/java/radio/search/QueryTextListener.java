package radio.search;

import androidx.appcompat.widget.SearchView;

import com.garrorel.radioapp.ui.stations.StationsFragment;

/** The search text filters the stations as it is typed (17: the stations screen). */
public final class QueryTextListener implements SearchView.OnQueryTextListener {
    private final int kind;
    private final StationsFragment fragment;

    public QueryTextListener(int kind, StationsFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fragment.getViewModel().setQuery(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fragment.getViewModel().setQuery(newText);
        return true;
    }
}
