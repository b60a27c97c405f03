/*
 * Holds shopping display options, a call-to-action and a product list, decoded with
 * kotlinx.serialization.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults: null, or an empty list for color and textColor. The products
 * list may also hold null entries.
 */
@Serializable
internal data class ShoppingData(
    val backgroundMode: String? = null,
    val color: List<Int>? = listOf(),
    val cta: ShoppingCtaData? = null,
    val shape: String? = null,
    val showDescription: Boolean? = null,
    val startIcon: String? = null,
    val showIcon: Boolean? = null,
    val showPrice: Boolean? = null,
    val showSalePrice: Boolean? = null,
    val products: List<ShoppingProductData?>? = null,
    val textColor: List<Int>? = listOf()
)
