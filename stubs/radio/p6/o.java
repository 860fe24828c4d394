/*
 * Stand-in for Google Play services' Task (play-services-tasks), as its callers use it: a finished
 * result or failure, handed to the listeners added later.
 */
package radio.p6;


import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public class o<T> {

    private final T result;
    private final Exception failure;

    private o(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> o<T> success(T result) {
        return new o<>(result, null);
    }

    public static <T> o<T> failure(Exception failure) {
        return new o<>(null, failure);
    }

    /** Adds a success listener, run on the executor. */
    public o<T> c(Executor executor, OnSuccessListener<? super T> listener) {
        if (failure == null)
            executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    /** Adds a failure listener, run on the main thread. */
    public o<T> j(OnFailureListener listener) {
        if (failure != null)
            i.a.execute(() -> listener.onFailure(failure));
        return this;
    }
}
