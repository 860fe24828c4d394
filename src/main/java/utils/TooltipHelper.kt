/*
 * Posts a help tooltip to the main thread after a delay and records it in preferences under a key
 * made from its id. Later calls with now false skip ids already marked. show uses a 500 ms delay
 * and a 5 s display time.
 */
package utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import it.sephiroth.android.library.tooltip.Tooltip
import radio.preferences.PreferencesHolder

/** Help tooltips: each shows once on its own, and every time the user asks for help. */
object TooltipHelper {

    @JvmStatic
    fun show(context: Context?, id: Int, anchor: View?, text: String, gravity: Tooltip.Gravity, now: Boolean) {
        showDelayed(context, id, anchor, text, gravity, now, 500, 5000)
    }

    @JvmStatic
    fun showDelayed(context: Context?, id: Int, anchor: View?, text: String, gravity: Tooltip.Gravity, now: Boolean, delayMs: Long, durationMs: Long) {
        if (anchor == null) return
        val key = "tooltip_shown_$id"
        // With now true the shown flag is ignored, so help asked for by the user always posts.
        if (!now && PreferencesHolder.prefs.getBoolean(key, false)) return
        Handler(Looper.getMainLooper()).postDelayed({
            // The delay can outlast the view: a detached anchor shows nothing and stays unmarked,
            // so a later call can still show it.
            if (anchor.windowToken != null) {
                Tooltip.show(anchor, text, gravity, durationMs)
                PreferencesHolder.prefs.edit().putBoolean(key, true).apply()
            }
        }, delayMs)
    }
}
