/* Stand-in for the RuStore SDK's entry point. */
package radio.util

import radio.rustore.ProductsUseCase

class RuStoreSdk private constructor() {
    val productsUseCase = ProductsUseCase()

    companion object {
        private val INSTANCE = RuStoreSdk()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
