/*
 * Joins title parts, skipping null or blank ones, so ("A", " ") gives "A", and builds a
 * PlayerConfig from the preferences.
 */
package radio.text

import audio.PlayerConfig
import radio.preferences.PreferencesHolder

object TrackTitleFormatter {

    /** The non-empty parts joined with " - ". */
    @JvmStatic
    fun format(first: String?, second: String?): String =
        listOf(first, second).filter { !it.isNullOrBlank() }.joinToString(" - ")

    /** The player's settings from the preferences. */
    @JvmStatic
    fun createPlayerConfig(): PlayerConfig {
        val prefs = PreferencesHolder.prefs
        val config = PlayerConfig()
        // The proxy stays empty unless use_proxy is on, and a missing proxy_server also gives
        // empty.
        config.proxy = if (prefs.getBoolean("use_proxy", false)) prefs.getString("proxy_server", "") ?: "" else ""
        return config
    }
}
