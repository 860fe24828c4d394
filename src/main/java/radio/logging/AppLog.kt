/*
 * Warning-level logging that appends the value directly to the message, optionally with an error's
 * stack trace.
 */
package radio.logging

import android.util.Log

object AppLog {
    @JvmStatic
    fun warn(tag: String, message: String, value: Any?) {
        Log.w(tag, message + value)
    }

    @JvmStatic
    fun log(error: Throwable?, tag: String, message: String, value: Any?) {
        Log.w(tag, message + value, error)
    }
}
