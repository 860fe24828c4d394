package radio.ui;

import android.view.View;

import kotlin.jvm.functions.Function1;
import radio.databinding.FragmentStationsBinding;

/** Makes a screen's binding from its view: 7 the stations screen. */
public final class BindingFactory implements Function1<View, Object> {
    private final int kind;

    public BindingFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(View view) {
        return FragmentStationsBinding.bind(view);
    }
}
