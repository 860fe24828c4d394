package radio.databinding;

import android.app.Activity;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function1;

/** Makes the radioapp main view's binding from the activity's content. */
public final class ActivityMainBindingFactory implements Function1<Activity, ActivityMainBinding> {

    @Override
    public ActivityMainBinding invoke(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ActivityMainBinding.bind(content.getChildAt(0));
    }
}
