/*
 * Binds ImportStationsDialog.rvList to the RecyclerView with id rvList in the inflated layout, and
 * throws if that view is absent or is another type. unbind clears the field and the stored target,
 * so a second call throws IllegalStateException.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.R;

public class ImportStationsDialog_ViewBinding implements Unbinder {
    private ImportStationsDialog target;

    public ImportStationsDialog_ViewBinding(ImportStationsDialog target, View source) {
        this.target = target;

        target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ImportStationsDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvList = null;
    }
}
