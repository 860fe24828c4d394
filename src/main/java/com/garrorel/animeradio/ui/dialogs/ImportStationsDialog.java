/*
 * Shows a list of stream names and URLs and, on OK, adds every listed stream as a station through
 * RadioList. newInstance flattens the RadioChannel list into two parallel string lists in the
 * arguments, where index i of names belongs to index i of streams. onCreateDialog gives both lists
 * to a StreamsAdapter for display and reads them again in the OK handler. After adding, it finds
 * the screen shown in the nav host and asks its view model to refresh when it is the radioapp
 * StationsFragment.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.adapters.StreamsAdapter;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.radioapp.ui.stations.StationsFragment;

import java.util.ArrayList;
import java.util.List;

public class ImportStationsDialog extends DialogFragment {

    @BindView(R.id.rvList) RecyclerView rvList;

    /** A dialog that lists these streams (names and URLs). */
    public static ImportStationsDialog newInstance(List<RadioChannel> streams) {
        // Only names and URLs travel in the arguments, as string lists rather than RadioChannel
        // objects. Both lists are filled in the same loop, so they always have equal length.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (RadioChannel ch : streams) {
            names.add(ch.name);
            urls.add(ch.stream);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("names", names);
        bundle.putStringArrayList("streams", urls);
        ImportStationsDialog dialog = new ImportStationsDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.import_stations_dialog, null);
        ButterKnife.bind(this, layout);
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        // requireArguments throws when no arguments were set, so the dialog has to be built
        // through newInstance.
        rvList.setAdapter(new StreamsAdapter(requireArguments().getStringArrayList("names"),
                requireArguments().getStringArrayList("streams")));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select streams to add");
        builder.setView(layout);

        // The listed streams become custom stations, and the radioapp stations screen lists them;
        // AlertDialog closes itself after the click.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> names = requireArguments().getStringArrayList("names");
                List<String> streams = requireArguments().getStringArrayList("streams");
                // The loop runs over streams.size() and reads names at the same index, which
                // depends on newInstance having built both lists together. An empty list adds no
                // station.
                for (int i = 0; i < streams.size(); i++)
                    RadioList.getInstance().addChannel(names.get(i), streams.get(i));
                // The primary navigation fragment of the nav host's child manager is the screen
                // currently shown. With no host, or with another screen showing, no refresh
                // happens.
                Fragment host = getParentFragmentManager().findFragmentById(R.id.nav_host_fragment);
                Fragment screen = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
                if (screen instanceof StationsFragment)
                    ((StationsFragment) screen).getViewModel().refresh();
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
