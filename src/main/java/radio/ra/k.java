package radio.ra;

import android.app.Activity;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function1;

/** Makes the radioapp main view's binding (kind 3) from the activity's content. */
public final class k implements Function1<Activity, radio.v9.a> {
    public final int kind;

    public k(int kind) {
        this.kind = kind;
    }

    @Override
    public radio.v9.a invoke(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return radio.v9.a.bind(content.getChildAt(0));
    }
}
