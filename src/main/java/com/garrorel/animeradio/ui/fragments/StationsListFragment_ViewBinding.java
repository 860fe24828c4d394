/*
 * Binds and unbinds StationsListFragment's ExpandableListView field, with the same one-time unbind
 * rule as the other binding classes.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public final class StationsListFragment_ViewBinding implements Unbinder {

    private StationsListFragment target;

    public StationsListFragment_ViewBinding(StationsListFragment target, View source) {
        this.target = target;
        // An optional lookup: a layout without lvChannels leaves the field null instead of
        // failing, so code using the field has to handle null.
        target.lvChannels = Utils.findOptionalViewAsType(source,
                R.id.lvChannels, "field 'lvChannels'",
                ExpandableListView.class
        );
    }

    @Override
    public void unbind() {
        StationsListFragment fragment = target;
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        fragment.lvChannels = null;
    }
}
