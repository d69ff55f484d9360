/*
 * Pairs each purchasable product with the checkout URL string held in its constant.
 */
package com.pelraria.hybriddash.core.license

enum class PurchaseProduct(val checkoutUrl: String) {
    HYBRIDDASH("https://store.example/checkout/buy/HYBRIDDASH_PRODUCT_ID"),
    PRO("https://store.example/checkout/buy/PRO_PRODUCT_ID"),
    AUTOLOCK("https://store.example/checkout/buy/AUTOLOCK_PRODUCT_ID")
}
