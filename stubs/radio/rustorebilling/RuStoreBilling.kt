/*
 * Stand-in for the app's RuStore billing (ru.rustore.sdk:billingclient), a store service that
 * can't be had here. It answers unpaid: the store lists no products and nothing is bought; only a
 * test's own call may put a product id into purchased.
 */
package radio.rustorebilling

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean

class RuStoreBilling {

    var activity: Activity? = null
    val started = AtomicBoolean(false)
    val purchased = mutableSetOf<String>()

    fun prepare() {
        started.set(true)
    }

    fun currentActivity(): Activity? = activity

    /** The product's price as the store lists it, or null. */
    fun getPrice(productId: String): String? = products.firstOrNull { it.productId == productId }?.price

    fun hasPurchase(productId: String) = productId in purchased

    /** The store can't be reached, so no purchase flow starts. */
    fun launchPurchase(productId: String) = false

    class Product(val productId: String, val price: String?)

    companion object {
        @JvmField
        var products = mutableListOf<Product>()

        @JvmField
        var disabled = false

        @JvmField
        var notInstalled = true
    }
}

/** Takes the products the store answered with. */
class ProductsCallback(val billing: RuStoreBilling, val kind: Int) {
    fun onProducts(list: List<RuStoreBilling.Product>) {
        RuStoreBilling.products = list.toMutableList()
    }
}
