package radio.m6;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Drops an activity's view binding (radio.vb.a) when that activity is destroyed. */
public final class o2 implements Application.ActivityLifecycleCallbacks {
    public final int kind;
    private final radio.vb.a delegate;

    public o2(int kind, radio.vb.a delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != delegate.d.getActivity())
            return;
        delegate.b = null;
        delegate.c = null;
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
