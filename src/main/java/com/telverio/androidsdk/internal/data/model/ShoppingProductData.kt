/*
 * Holds one shopping product as decoded by kotlinx.serialization, with each property read from the
 * JSON key in its SerialName and nested image, price and variant data in their own models.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent keys decode as null instead of failing; variants may
 * also contain null entries.
 */
@Serializable
internal data class ShoppingProductData(
    @SerialName("id")
    val id: String? = null,
    @SerialName("description")
    val description: String? = null,
    @SerialName("href")
    val href: String? = null,
    @SerialName("mainImage")
    val mainImage: ShoppingMainImageData? = null,
    @SerialName("widgetImages")
    val widgetImages: List<ShoppingWidgetImages>? = null,
    @SerialName("price")
    val price: ShoppingPriceData? = null,
    @SerialName("title")
    val title: String? = null,
    @SerialName("variants")
    val variants: List<ShoppingVariantData?>? = null,
    @SerialName("link")
    val link: String? = null,
    @SerialName("availability")
    val availability: String? = null,
    @SerialName("offerId")
    val offerId: String? = null
)
