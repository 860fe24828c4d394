package radio.hb;

import android.view.View;

import com.garrorel.radioapp.ui.main_view.MainActivity;

/** The toolbar's size changed: the content below it is padded anew (kind 1). */
public final class a implements View.OnLayoutChangeListener {
    private final int kind;
    private final MainActivity activity;

    public a(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        if (bottom != oldBottom)
            activity.updateContentPadding();
    }
}
