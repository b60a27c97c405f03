/*
 * Serializable pair of optional first-frame and last-frame strings.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either key may be absent.
 */
@Serializable
internal data class Poster(
    @SerialName("lastFrame")
    val lastFrame: String? = null,
    @SerialName("firstFrame")
    val firstFrame: String? = null
)
