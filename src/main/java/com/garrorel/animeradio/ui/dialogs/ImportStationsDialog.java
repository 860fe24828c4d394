package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import resources.LayoutIdentifiers;

/**
 * Shows a list of streams in rvList with OK and Cancel buttons.
 */
public class ImportStationsDialog extends DialogFragment {

    @BindView RecyclerView rvList;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the builder attaches the view to the dialog itself.
        View layout = getActivity().getLayoutInflater().inflate(LayoutIdentifiers.IMPORT_STATIONS_DIALOG, null);
        ButterKnife.bind(this, layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select streams to add");
        builder.setView(layout);

        // AlertDialog closes itself after any button click, so an empty listener still dismisses
        // the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
