package radio.support

import android.content.res.Resources
import radio.preferences.PreferencesHolder

/**
 * The activity's resources with the colours the user picked in the settings: a colour resource
 * named color_x is replaced by the preference pref_color_x when that is set.
 */
@Suppress("DEPRECATION")
class ThemedResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getColor(id: Int, theme: Theme?): Int {
        val key = "pref_" + getResourceEntryName(id)
        val prefs = PreferencesHolder.prefs
        return if (prefs.contains(key)) prefs.getInt(key, 0) else super.getColor(id, theme)
    }

    override fun getColor(id: Int): Int = getColor(id, null)
}
