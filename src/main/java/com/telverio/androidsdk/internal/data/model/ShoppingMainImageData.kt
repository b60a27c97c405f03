/*
 * Decodes a JSON object with one optional "url" string, which stays null when that key is absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingMainImageData(
    @SerialName("url")
    val url: String? = null
)
