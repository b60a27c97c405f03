/*
 * Carries one required string; decoding fails if the "value" key is absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReplyResponse(
    @SerialName("value")
    val value: String,
)
