/*
 * Gives the ViewModel store of a lazily resolved owner, resolving it only when invoked; the cast
 * throws if the owner is no ViewModelStoreOwner.
 */
package radio.viewmodels;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/** The store of the model's owner. */
public final class ViewModelStoreProducer implements Function0<Object> {
    private final Lazy owner;

    public ViewModelStoreProducer(Lazy owner) {
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        return ((ViewModelStoreOwner) owner.getValue()).getViewModelStore();
    }
}
