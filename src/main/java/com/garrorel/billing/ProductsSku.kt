/*
 * Sealed hierarchy with a single singleton case, ProFunctions, so a `when` over ProductsSku is
 * exhaustive with that one branch.
 */
package com.garrorel.billing

sealed class ProductsSku {
    object ProFunctions : ProductsSku()
}
