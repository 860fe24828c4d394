/*
 * Starts the pro purchase in the chosen store, using that store's product id; every store value
 * other than 0 goes to RuStore.
 */
package radio.app

import android.view.View
import android.widget.Toast
import com.garrorel.animeradio.R
import radio.base.BaseActivity

/** Buy buttons of the purchase dialog: 0 Google Play, 1 RuStore. */
class PurchaseButtonListener(val activity: BaseActivity, val store: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val started = if (store == 0) BaseActivity.googleBilling.launchPurchase(activity.getProductId(BaseActivity.googleBilling))
        else BaseActivity.ruStoreBilling.launchPurchase(activity.getProductId(BaseActivity.ruStoreBilling))
        // A false result from launchPurchase shows a short toast instead of the purchase flow.
        if (!started) Toast.makeText(activity, R.string.store_unavailable, Toast.LENGTH_SHORT).show()
    }
}
