/*
 * Holds optional crop styling values for serialization; each is null when absent, and two map to
 * hyphenated keys like transform-origin.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CropCss(
    val transform: String? = null,
    @SerialName("transform-origin")
    val transformOrigin: String? = null,
    @SerialName("object-position")
    val objectPosition: String? = null,
)
