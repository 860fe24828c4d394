package com.garrorel.radioapp.ui.main_view;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * The main view's read-permission answer (granted: the playlist import goes on) and its toolbar's
 * insets (the toolbar keeps clear of the status bar, and the content of the toolbar).
 */
public final class MainViewListener implements ActivityResultCallback<Boolean>, OnApplyWindowInsetsListener {
    private final MainActivity activity;

    public MainViewListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        if (granted)
            activity.handleImportIntent();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, v.getPaddingBottom());
        activity.extraTopOffset = bars.top;
        activity.updateContentPadding();
        return insets;
    }
}
