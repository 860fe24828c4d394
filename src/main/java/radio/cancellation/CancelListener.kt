package radio.cancellation

import android.content.DialogInterface
import radio.ads.AdConsent
import radio.consent.ConsentPrefs

/** A consent dialog closed without an answer asks again next time. */
class CancelListener(val kind: Int, val prefs: ConsentPrefs) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        prefs.store(AdConsent.NOT_SHOWN)
    }
}
