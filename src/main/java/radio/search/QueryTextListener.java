/*
 * Passes the search text to the stations fragment's view model on each change and on submit, so
 * the stations are filtered as the user types.
 */
package radio.search;

import androidx.appcompat.widget.SearchView;

import com.garrorel.radioapp.ui.stations.StationsFragment;

/** The search text filters the stations as it is typed. */
public final class QueryTextListener implements SearchView.OnQueryTextListener {
    private final StationsFragment fragment;

    public QueryTextListener(StationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fragment.getViewModel().setQuery(query);
        // Returning false leaves the SearchView's default submit action to run as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fragment.getViewModel().setQuery(newText);
        return true;
    }
}
