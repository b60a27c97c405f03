/*
 * Describes a span with start and end bounds, either of which may be absent and then decodes as
 * null.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Timing(
    @SerialName("start")
    val start: Float? = null,
    @SerialName("end")
    val end: Float? = null
)
