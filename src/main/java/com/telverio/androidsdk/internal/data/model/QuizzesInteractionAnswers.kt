/*
 * Models quiz answers for kotlinx.serialization as answer values, an optional font and a colour
 * given as a list of floats.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing font key decodes to null, but values and color are required keys, and their list
 * entries may be null.
 */
@Serializable
internal data class QuizzesInteractionAnswers(
    @SerialName("values")
    val values: List<InteractionAnswersValue?>,
    @SerialName("font")
    val font: Font? = null,
    @SerialName("color")
    val color: List<Float?>,
)
