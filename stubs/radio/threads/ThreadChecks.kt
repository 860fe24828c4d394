/* Part of the Google Cast stand-in: its client must be used from the main thread. */
package radio.threads

import android.os.Looper

object ThreadChecks {
    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called from the main thread" }
    }
}
