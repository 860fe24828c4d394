package radio.binding;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Which activity a view binding belongs to, held weakly. */
public final class ActivityHolder {
    public WeakReference<Activity> reference;

    public Activity getActivity() {
        return reference == null ? null : reference.get();
    }
}
