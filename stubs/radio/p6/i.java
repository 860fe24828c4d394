/* Stand-in for Google Play services' TaskExecutors (play-services-tasks): a = the main thread. */
package radio.p6;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class i {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
