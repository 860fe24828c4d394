package radio.l8;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the main view clear of the system bars: 27 the nav host at the sides, 28 the controls also at the bottom. */
public final class e0 implements OnApplyWindowInsetsListener {
    private final int kind;

    public e0(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, v.getPaddingTop(), bars.right, kind == 28 ? bars.bottom : v.getPaddingBottom());
        return insets;
    }
}
