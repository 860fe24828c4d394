package radio.binding;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KProperty;

/**
 * An activity's view binding: the activity's getBinding() makes it with the factory on first use
 * and registers BindingLifecycleCallbacks, which drop it when the activity is destroyed.
 */
public final class ActivityViewBindingDelegate {
    /** The holder's property: the activity the binding belongs to. */
    public static final KProperty[] PROPERTIES = {
            new PropertyReference1Impl(ActivityHolder.class, "activity", "getActivity()Landroid/app/Activity;", 0)};

    /** Makes the binding from the activity. */
    public final Function1 factory;
    /** The binding, once made. */
    public Object binding;
    /** Drops the binding when the activity is destroyed; registered once. */
    public BindingLifecycleCallbacks callbacks;
    public final ActivityHolder holder = new ActivityHolder();

    public ActivityViewBindingDelegate(Function1 factory) {
        this.factory = factory;
    }
}
