/*
 * Shows the stations as a grid. It gives its layout and options-menu resources to
 * BaseMenuFragment. Once the view is ready, it attaches a four-column GridLayoutManager and a new
 * StationsGridAdapter to the bound RecyclerView. The search-menu hook and the state callbacks do
 * nothing here.
 */
package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.garrorel.animeradio.R;
import com.garrorel.animeradio.adapters.StationsGridAdapter;

import base.BaseMenuFragment;

public class StationsGridFragment extends BaseMenuFragment {

    @BindView(R.id.rvStations)
    RecyclerView rvStations;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_stations_grid;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.stations_grid;
    }

    @Override
    protected void setupSearchMenu(Menu menu) {

    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {
        // The 4 is the column count, so each row holds four station cells and 10 stations fill
        // three rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 4);
        rvStations.setLayoutManager(gridLayoutManager);
        rvStations.setAdapter(new StationsGridAdapter());
    }

    @Override
    protected void onViewDestroyed() {

    }

    @Override
    protected void restoreState(Bundle state) {

    }

    @Override
    protected void saveState(Bundle state) {

    }
}
