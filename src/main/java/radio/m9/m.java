package radio.m9;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Which activity a view binding belongs to, held weakly. */
public final class m {
    public WeakReference<Activity> c;

    public Activity getActivity() {
        return c == null ? null : c.get();
    }
}
