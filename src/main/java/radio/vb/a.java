package radio.vb;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KProperty;
import radio.m6.o2;
import radio.m9.m;

/**
 * An activity's view binding: the activity's getBinding() makes it with the factory on first use
 * and registers o2, which drops it when the activity is destroyed.
 */
public final class a {
    /** The holder's property: the activity the binding belongs to. */
    public static final KProperty[] e = {
            new PropertyReference1Impl(m.class, "activity", "getActivity()Landroid/app/Activity;", 0)};

    /** Makes the binding from the activity. */
    public final Object a_2;
    /** The binding, once made. */
    public Object b;
    /** Drops the binding when the activity is destroyed; registered once. */
    public o2 c;
    public final m d = new m();

    public a(Function1 factory) {
        a_2 = factory;
    }
}
