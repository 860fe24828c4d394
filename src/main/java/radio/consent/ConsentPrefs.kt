package radio.consent

import android.content.Context
import radio.ads.AdConsent

/** The user's answer to the ad consent dialog. */
class ConsentPrefs(context: Context) {
    val prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    fun store(consent: AdConsent) {
        prefs.edit().putString("ad_consent", consent.name).apply()
    }
}
