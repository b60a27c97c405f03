/*
 * Describes a call-to-action element decoded from JSON with kotlinx.serialization, carrying its
 * colours, link, text, icons, shape, font and animation flag.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property maps to the JSON key in its SerialName. Every field except color defaults to null,
 * so a missing key decodes as null, while a missing color key makes decoding fail.
 */
@Serializable
internal data class CtaInteractionData(

    @SerialName("color")
    val color: List<Float?>,
    @SerialName("href")
    val href: String? = null,
    @SerialName("text")
    val text: String? = null,
    @SerialName("animation")
    val animation: Boolean? = null,
    @SerialName("backgroundMode")
    val backgroundMode: String? = null,
    @SerialName("startIcon")
    val startIcon: String? = null,
    @SerialName("endIcon")
    val endIcon: String? = null,
    @SerialName("showIcon")
    val showIcon: Boolean? = null,
    @SerialName("shape")
    val shape: String? = null,
    @SerialName("font")
    val font: Font? = null,

    @SerialName("textColor")
    val textColor: List<Float?>? = null,
)
