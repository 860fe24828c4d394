/*
 * A Kotlin function-reference object: invoking it with a MenuItem calls onMenuItemSelected on the
 * bound StationsFragment and returns its result.
 */
package radio.stations;

import android.view.MenuItem;

import com.garrorel.radioapp.ui.stations.StationsFragment;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** The stations screen's onMenuItemSelected as a function: a badged item's view calls it when tapped. */
public final class StationsMenuReference extends FunctionReferenceImpl implements Function1 {
    private final int index;

    /**
     * The first six arguments go to FunctionReferenceImpl, and the receiver must be a
     * StationsFragment for invoke's cast to succeed.
     */
    public StationsMenuReference(int arity, Object receiver, Class owner, String name, String signature, int flags,
                                 int index) {
        super(arity, receiver, owner, name, signature, flags);
        this.index = index;
    }

    @Override
    public Object invoke(Object item) {
        return ((StationsFragment) getBoundReceiver()).onMenuItemSelected((MenuItem) item);
    }
}
