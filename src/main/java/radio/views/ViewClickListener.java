package radio.views;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/** The search field's clear button (9): empties the text and leaves the field. */
public final class ViewClickListener implements View.OnClickListener {
    private final int kind;
    private final SearchView searchView;

    public ViewClickListener(int kind, SearchView searchView) {
        this.kind = kind;
        this.searchView = searchView;
    }

    @Override
    public void onClick(View v) {
        searchView.setQuery("", false);
        searchView.clearFocus();
    }
}
