/* Stand-in for Google Play Billing's client and its builder: it never connects. */
package radio.billing

import android.content.Context
import radio.callbacks.PendingPurchasesConfig

class BillingClient(val context: Context, val listener: PurchasesListener?) {
    var connected = false
}

class BillingClientBuilder(val context: Context) {
    var listener: PurchasesListener? = null
    var pendingPurchases: PendingPurchasesConfig? = null

    fun build() = BillingClient(context, listener)
}

class PurchasesListener

/** A product as the store lists it; offerInfo holds its price. */
class ProductInfo(val productId: String, private val offerInfo: OfferInfo?) {
    fun getOfferInfo() = offerInfo
}

class OfferInfo(val price: String)
