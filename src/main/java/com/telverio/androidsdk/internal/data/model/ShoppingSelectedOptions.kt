/*
 * Serializable name and value pair for a chosen option; both fields default to null when absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ShoppingSelectedOptions(
    @SerialName("name")
    val name: String? = null,
    @SerialName("value")
    val value: String? = null
)
