/*
 * Holds the last resumed activity weakly, so it does not keep that activity alive.
 */
package radio.views

import android.app.Activity
import java.lang.ref.WeakReference

/** Remembers the activity in front. */
object ActivityMonitor {
    var resumed: WeakReference<Activity>? = null

    @JvmStatic
    fun onResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
