/*
 * Assigns StationsGridFragment's RecyclerView field from the layout and nulls it on unbind; a
 * second unbind throws because target is cleared the first time.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class StationsGridFragment_ViewBinding implements Unbinder {
    private StationsGridFragment target;

    public StationsGridFragment_ViewBinding(StationsGridFragment target, View source) {
        this.target = target;
        // A required lookup, so a layout without rvStations fails at binding time rather than
        // later in onFragmentReady.
        target.rvStations = Utils.findRequiredViewAsType(source,
                R.id.rvStations, "field 'rvStations'",
                RecyclerView.class
        );
    }

    @Override
    public void unbind() {
        StationsGridFragment fragment = target;
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        fragment.rvStations = null;
    }
}
