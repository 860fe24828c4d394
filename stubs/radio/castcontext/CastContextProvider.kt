/* Stand-in for Google Cast's context: no cast device is ever found. */
package radio.castcontext

import android.content.Context
import radio.cast.CastSession

class CastContext {
    val currentSession: CastSession? = null
}

object CastContextProvider {
    @JvmStatic
    fun get(context: Context) = CastContext()
}
