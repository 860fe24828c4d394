package radio.databinding;

import android.view.View;

import kotlin.jvm.functions.Function1;
/** Makes the stations screen's binding from its view. */
public final class FragmentStationsBindingFactory implements Function1<View, Object> {
    @Override
    public Object invoke(View view) {
        return FragmentStationsBinding.bind(view);
    }
}
