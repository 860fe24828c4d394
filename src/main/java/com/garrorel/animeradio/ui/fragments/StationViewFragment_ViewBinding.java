/*
 * Connects StationViewFragment's three view fields to views in its layout and clears them again.
 * The constructor looks up each id in the given root view and casts it. unbind nulls the fields
 * after dropping the target, so a second unbind is rejected.
 */
package com.garrorel.animeradio.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class StationViewFragment_ViewBinding implements Unbinder {
    private StationViewFragment target;

    /**
     * Each lookup is a required one, so the layout must contain all three ids with matching view
     * types or binding fails here.
     */
    public StationViewFragment_ViewBinding(StationViewFragment target, View source) {
        this.target = target;
        target.tvTrackTitle = Utils.findRequiredViewAsType(source,
                R.id.tvTrackTitle, "field 'tvTrackTitle'",
                TextView.class
        );
        target.tvStationTitle = Utils.findRequiredViewAsType(source,
                R.id.tvStationTitle, "field 'tvStationTitle'",
                TextView.class
        );
        target.ivImage = Utils.findRequiredViewAsType(source,
                R.id.ivImage, "field 'ivImage'",
                ImageView.class
        );
    }

    @Override
    public void unbind() {
        StationViewFragment fragment = target;
        // target doubles as the bound flag: null means unbind has already run.
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        fragment.tvTrackTitle = null;
        fragment.tvStationTitle = null;
        fragment.ivImage = null;
    }
}
