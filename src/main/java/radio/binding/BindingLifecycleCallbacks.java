/*
 * Receives the destruction of every activity in the application but acts only for the one the
 * delegate's holder names. It clears the cached binding and the delegate's reference to these
 * callbacks, then unregisters itself, so it acts at most once.
 */
package radio.binding;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Drops an activity's view binding (ActivityViewBindingDelegate) when that activity is destroyed. */
public final class BindingLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ActivityViewBindingDelegate delegate;

    public BindingLifecycleCallbacks(ActivityViewBindingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The destruction of other activities leaves the binding in place, as does a holder whose
        // weak reference is empty.
        if (activity != delegate.holder.getActivity())
            return;
        delegate.binding = null;
        delegate.callbacks = null;
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
