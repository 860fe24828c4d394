package radio.viewmodels;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/** The store of the model's owner (28). */
public final class ViewModelLambda implements Function0<Object> {
    private final Lazy owner;
    private final int kind;

    public ViewModelLambda(Lazy owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return ((ViewModelStoreOwner) owner.getValue()).getViewModelStore();
    }
}
