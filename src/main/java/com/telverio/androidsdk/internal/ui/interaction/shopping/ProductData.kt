/*
 * Mutable holder for one product's engagement details; every field is nullable and starts null
 * except quantity, which defaults to one.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping

internal data class ProductData(
    var engageType: ShoppingView.ShoppingInteractionEngageType? = null,
    var id: String? = null,
    var variant: String? = null,
    var price: Double? = null,
    var engageValue1: String? = null,
    var engageValue2: String? = null,
    var engageURL: String? = null,
    var engageLabel: String? = null,
    var basePrice: Double? = null,
    var finalPrice: Double? = null,
    var quantity: Int = 1,
    var currency: String? = null
)
