/*
 * Holds the main view's root, controls and toolbar, each looked up once by id when bound.
 */
package radio.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.garrorel.animeradio.R;
import com.google.android.material.appbar.MaterialToolbar;

/** The views of the radioapp's main view (radioapp_activity_main): root, controls and toolbar. */
public final class ActivityMainBinding implements ViewBinding {

    public final RelativeLayout rootView;
    public final View controls;
    public final MaterialToolbar toolbar;

    private ActivityMainBinding(RelativeLayout rootView, View controls, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.controls = controls;
        this.toolbar = toolbar;
    }

    public static ActivityMainBinding bind(View root) {
        // The root must be a RelativeLayout or the cast throws ClassCastException; findViewById
        // returns null for a missing id, so controls or toolbar may be null.
        return new ActivityMainBinding((RelativeLayout) root, root.findViewById(R.id.controls), root.findViewById(R.id.toolbar));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
