/*
 * Debug-level logging; log joins the message and the value with one space.
 */
package radio.logs

import android.util.Log

object Logs {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun log(tag: String, message: String, value: Any?) {
        Log.d(tag, "$message $value")
    }
}
