package radio.viewmodels;

import kotlin.jvm.functions.Function0;

/** Where the stations screen's model lives: 1 the screen itself, 0 what the producer gives. */
public final class ViewModelOwnerProducer implements Function0<Object> {
    private final int kind;
    private final Object target;

    public ViewModelOwnerProducer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        return kind == 1 ? target : ((Function0) target).invoke();
    }
}
