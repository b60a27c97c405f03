/*
 * Pairs two label values with an optional font and a list of nullable color components for
 * serialization.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TextValue(
    @SerialName("value1")
    val value1: TextLabelValue,
    @SerialName("value2")
    val value2: TextLabelValue,
    @SerialName("font")
    val font: Font? = null,
    @SerialName("color")
    val color: List<Float?>
)
