/*
 * Turns a consent dialog button into an answer for the callback; every choice other than 0 gives
 * NO_ADS.
 */
package radio.ads

import android.content.DialogInterface
import radio.callbacks.ConsentResultCallback

/** choice 0: non-personalised ads; 1: no ads. */
class ConsentButtonListener(val callback: ConsentResultCallback, val choice: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onResult(if (choice == 0) AdConsent.NON_PERSONALIZED else AdConsent.NO_ADS)
    }
}
