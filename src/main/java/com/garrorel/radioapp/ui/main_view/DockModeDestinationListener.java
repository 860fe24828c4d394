package com.garrorel.radioapp.ui.main_view;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.garrorel.animeradio.R;

/** Dock mode fills the screen: no toolbar and no padding for it; every other screen has both. */
public final class DockModeDestinationListener implements NavController.OnDestinationChangedListener {
    private final MainActivity activity;

    public DockModeDestinationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        boolean dock = destination.getId() == R.id.dockModeView;
        activity.contentPaddingEnabled = !dock;
        activity.getBinding().toolbar.setVisibility(dock ? View.GONE : View.VISIBLE);
        activity.updateContentPadding();
    }
}
