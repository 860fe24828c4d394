/*
 * Supplies a ViewModel factory on demand for the fragment-model delegates, resolving the Lazy
 * owner only when invoke is called, so the owner is not created before a model is first asked for.
 */
package radio.viewmodels;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/** The factory of a fragment's model: the owner's default one, else the fragment's. */
public final class ViewModelFactoryProducer implements Function0<Object> {
    private final Fragment fragment;
    private final Lazy owner;

    public ViewModelFactoryProducer(Fragment fragment, Lazy owner) {
        this.fragment = fragment;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // getValue forces the owner here; an owner without a default factory falls back to the
        // fragment's own.
        Object o = owner.getValue();
        return o instanceof HasDefaultViewModelProviderFactory
                ? ((HasDefaultViewModelProviderFactory) o).getDefaultViewModelProviderFactory()
                : fragment.getDefaultViewModelProviderFactory();
    }
}
