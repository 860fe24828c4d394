/*
 * Passes a Google Play services task's outcome to one Kotlin function: the result on success and
 * the Exception on failure, both through the same invoke.
 */
package radio.tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/** Hands a task's result or failure to the function. */
public final class TaskListener implements OnSuccessListener<Object>, OnFailureListener {
    private final Function1 target;

    public TaskListener(Function1 target) {
        this.target = target;
    }

    @Override
    public void onSuccess(Object result) {
        target.invoke(result);
    }

    @Override
    public void onFailure(Exception e) {
        target.invoke(e);
    }
}
