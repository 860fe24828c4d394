/* Stand-in for RuStore's product list request: the store can't be reached, so it lists none. */
package radio.rustore

import radio.rustorebilling.ProductsCallback

class ProductsUseCase {
    fun getProducts(productIds: List<String>, callback: ProductsCallback) {
        callback.onProducts(emptyList())
    }
}
