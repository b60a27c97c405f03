/*
 * Decodes a chapter carrying only optional timing, null when "timing" is absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Chapter(
    @SerialName("timing") val timing: Timing? = null
)
