/* Stand-in for Google Play services' Preconditions (play-services-basement). */
package radio.m5;

import android.os.Looper;

public final class x {

    /** checkArgument: the condition holds, else IllegalArgumentException with the message. */
    public static void a(String message, boolean condition) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    /** checkMainThread. */
    public static void d() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Must be called from the main thread.");
    }
}
