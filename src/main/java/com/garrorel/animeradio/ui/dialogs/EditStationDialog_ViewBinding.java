package com.garrorel.animeradio.ui.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import resources.ViewIdentifiers;

/**
 * Binds the two text fields of EditStationDialog by view id. Construction throws if either view is
 * missing from the layout.
 */
public class EditStationDialog_ViewBinding implements Unbinder {
    private EditStationDialog target;

    public EditStationDialog_ViewBinding(EditStationDialog target, View source) {
        this.target = target;

        target.etStationName = Utils.findRequiredViewAsType(source, ViewIdentifiers.ET_STATION_NAME, "field 'etStationName'", EditText.class);
        target.etStreamUrl = Utils.findRequiredViewAsType(source, ViewIdentifiers.ET_STREAM_URL, "field 'etStreamUrl'", EditText.class);
    }

    @Override
    public void unbind() {
        EditStationDialog target = this.target;
        // Unbinding is allowed once; a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etStationName = null;
        target.etStreamUrl = null;
    }
}
