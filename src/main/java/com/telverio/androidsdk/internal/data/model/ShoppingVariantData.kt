/*
 * Holds one shopping variant decoded by kotlinx.serialization from JSON keys, with "_id" read into
 * id.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes to null; selectedOptions may also
 * contain null entries.
 */
@Serializable
internal data class ShoppingVariantData(
    @SerialName("_id") val id: String? = null,
    @SerialName("availability") val availability: String? = null,
    @SerialName("price") val price: ShoppingPriceData? = null,
    @SerialName("widgetImages") val widgetImages: List<ShoppingWidgetImages>? = null,
    @SerialName("selectedOptions") val selectedOptions: List<ShoppingSelectedOptions?>? = null,
    @SerialName("offerId") val offerId: String? = null
)
