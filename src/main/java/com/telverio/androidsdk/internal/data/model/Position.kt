/*
 * Serializable float box giving height, left, top and width, plus an optional rotation.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rotation defaults to null, so input without that key still decodes.
 */
@Serializable
internal data class Position(
    @SerialName("height")
    val height: Float,
    @SerialName("left")
    val left: Float,
    @SerialName("top")
    val top: Float,
    @SerialName("width")
    val width: Float,
    @SerialName("rotation")
    val rotation: Float? = null
)
