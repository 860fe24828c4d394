/*
 * Links EditStationDialog's two EditText fields to views in an inflated layout and clears them
 * again. The constructor throws if either id is missing or is not an EditText.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class EditStationDialog_ViewBinding implements Unbinder {
    private EditStationDialog target;

    public EditStationDialog_ViewBinding(EditStationDialog target, View source) {
        this.target = target;

        target.etStationName = Utils.findRequiredViewAsType(source, R.id.etStationName, "field 'etStationName'", EditText.class);
        target.etStreamUrl = Utils.findRequiredViewAsType(source, R.id.etStreamUrl, "field 'etStreamUrl'", EditText.class);
    }

    @Override
    public void unbind() {
        EditStationDialog target = this.target;
        // Clearing target first makes a second unbind call throw instead of silently running
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etStationName = null;
        target.etStreamUrl = null;
    }
}
