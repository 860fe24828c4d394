/*
 * Stand-in for the app's Google Play Billing connection (com.android.billingclient), a store
 * service that can't be had here. It answers unpaid: no product is listed and nothing is bought;
 * only a test's own call may put a product id into purchased.
 */
package radio.base

import android.app.Activity
import radio.billing.BillingClient
import radio.billing.ProductInfo
import radio.billing.PurchasesListener

class GooglePlayBilling {

    var activity: Activity? = null

    /** Told of purchases; the stand-in makes none. */
    val purchasesListener = PurchasesListener()

    /** Product ids bought; empty unless a test puts one here. */
    val purchased = mutableSetOf<String>()

    fun startConnection() {
        billingClient?.connected = false
    }

    fun initialize() {}

    fun hasPurchase(productId: String) = productId in purchased

    /** The store can't be reached, so no purchase flow starts. */
    fun launchPurchase(productId: String) = false

    companion object {
        @JvmField
        var billingClient: BillingClient? = null

        @JvmField
        val productList = mutableListOf<ProductInfo>()
    }
}
