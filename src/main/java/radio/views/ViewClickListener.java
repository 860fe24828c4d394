package radio.views;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/** The search field's clear button: empties the text and leaves the field. */
public final class ViewClickListener implements View.OnClickListener {
    private final SearchView searchView;

    public ViewClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(View v) {
        searchView.setQuery("", false);
        searchView.clearFocus();
    }
}
