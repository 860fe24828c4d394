package com.garrorel.radioapp.ui.main_view;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the main view clear of the system bars: the nav host at the sides, the controls also at the bottom. */
public final class SystemBarsPadding implements OnApplyWindowInsetsListener {
    private final boolean bottom;

    public SystemBarsPadding(boolean bottom) {
        this.bottom = bottom;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, v.getPaddingTop(), bars.right, bottom ? bars.bottom : v.getPaddingBottom());
        return insets;
    }
}
