/*
 * A dialog click listener that, whichever button is pressed, reports AdConsent.PERSONALIZED to the
 * callback; kind and prefs are only kept as properties.
 */
package radio.screens

import android.content.DialogInterface
import radio.ads.AdConsent
import radio.callbacks.ConsentResultCallback
import radio.consent.ConsentPrefs

/** The personalised-ads button. */
class ConsentClickListener(val kind: Int, val prefs: ConsentPrefs, val callback: ConsentResultCallback) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onResult(AdConsent.PERSONALIZED)
    }
}
