/*
 * Shows an edit dialog for one radio station: an existing one looked up by id in RadioList, or a
 * new blank RadioChannel when the id is 0. newInstance puts only the station id into the arguments
 * and records the caller as target fragment. onCreateDialog reads the id back, fills the two text
 * fields and wires Save to saveStation. saveStation copies the trimmed text into the station,
 * stores it through RadioList and then asks the target fragment to refresh.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsFragment;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

public class EditStationDialog extends DialogFragment {

    @BindView(R.id.etStationName) EditText etStationName;
    @BindView(R.id.etStreamUrl) EditText etStreamUrl;

    /**
     * Assigned in onCreateDialog and read later by saveStation and onSaveInstanceState, so both
     * depend on onCreateDialog having run.
     */
    RadioChannel station;

    public static EditStationDialog newInstance(RadioChannel station, Fragment targetFragment) {
        EditStationDialog dialog = new EditStationDialog();
        dialog.setTargetFragment(targetFragment, 0);
        Bundle bundle = new Bundle();
        // This key matches the one onSaveInstanceState writes, so onCreateDialog can read the id
        // from either bundle the same way.
        bundle.putInt("outstate:station_id", station.id);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("outstate:station_id", station.id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.edit_station_dialog, null);
        // ButterKnife.bind fills etStationName and etStreamUrl from this layout through
        // EditStationDialog_ViewBinding, and the fields are null before this call.
        ButterKnife.bind(this, layout);

        int stationId;
        // Saved state is checked before the arguments, so a recreated dialog reloads the station
        // id it last saved.
        if (savedInstanceState != null)
            stationId = savedInstanceState.getInt("outstate:station_id");
        else
            stationId = getArguments().getInt("outstate:station_id", -1);

        // Id 0 means a new station is being added
        if (stationId != 0) station = RadioList.getInstance().getChannel(stationId);
        else station = new RadioChannel();

        etStationName.setText(station.name);
        etStreamUrl.setText(station.stream);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.edit_station_title));

        builder.setView(layout);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveStation();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        return builder.create();
    }

    @SuppressLint("UnsafeOptInUsageError")
    public void saveStation() {
        // Both fields are trimmed, so "  My Radio " is stored as "My Radio". Every station saved
        // here is flagged isCustom before createOrUpdate stores it.
        station.name = etStationName.getText().toString().trim();
        station.stream = etStreamUrl.getText().toString().trim();
        station.isCustom = true;
        RadioList.getInstance().createOrUpdate(station);
        try {
            // The target list is told to refresh. If the target is missing, the exception is
            // swallowed: the station stays saved, but no list is told to refresh.
            Fragment target = getTargetFragment();
            // The target type picks the refresh call. A target of any other type fails the cast in
            // the last branch, and that exception is swallowed the same way.
            if (target instanceof StationsFragment) ((StationsFragment) target).updateData();
            else if (target instanceof com.garrorel.radioapp.ui.stations.StationsFragment)
                ((com.garrorel.radioapp.ui.stations.StationsFragment) target).getViewModel().refresh();
            else ((StationsListFragment) target).notifyAdapterChanged();
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
