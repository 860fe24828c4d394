package radio.callbacks

import com.garrorel.animeradio.RadioActivity
import com.garrorel.animeradio.RadioActivity.Purchase.showPurchaseDialog
import com.yandex.mobile.ads.common.MobileAds
import radio.ads.AdConsent
import radio.consent.ConsentPrefs

/** The consent dialog's answer: stored, given to the ads SDK; "no ads" offers the purchase. */
class ConsentResultCallback(val kind: Int, val activity: RadioActivity) {
    fun onResult(consent: AdConsent) {
        ConsentPrefs(activity).store(consent)
        MobileAds.setUserConsent(consent == AdConsent.PERSONALIZED)
        if (consent == AdConsent.NO_ADS) activity.showPurchaseDialog()
    }
}
