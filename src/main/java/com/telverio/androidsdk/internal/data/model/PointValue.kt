/*
 * Serializable pair of a Long timestamp and a Long value, mapped to the serial names timestamp and
 * value.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PointValue(
    @SerialName("timestamp")
    val timestamp: Long,
    @SerialName("value")
    val value: Long,
)
