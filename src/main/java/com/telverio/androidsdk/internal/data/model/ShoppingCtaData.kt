package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

/**
 * The shopping button: type "add-to-cart" makes it add the product, label is its text. Both
 * default to null so a payload without them still decodes.
 */
@Serializable
internal data class ShoppingCtaData(
    val type: String? = null,
    val label: String? = null
)
