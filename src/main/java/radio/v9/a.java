package radio.v9;

import android.view.View;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.R;
import com.google.android.material.appbar.MaterialToolbar;

/** The views of the radioapp's main view (radioapp_activity_main): root, controls and toolbar. */
public final class a implements radio.l3.a {

    public final RelativeLayout a;
    public final View b;
    public final MaterialToolbar c;

    private a(RelativeLayout root, View controls, MaterialToolbar toolbar) {
        a = root;
        b = controls;
        c = toolbar;
    }

    public static a bind(View root) {
        return new a((RelativeLayout) root, root.findViewById(R.id.controls), root.findViewById(R.id.toolbar));
    }

    @Override
    public View getRoot() {
        return a;
    }
}
