/*
 * Serializable holder for one image url, read from the JSON key "url" and null when absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingWidgetImages(
    @SerialName("url")
    val url: String? = null,
)
