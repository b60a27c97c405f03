/*
 * Kotlinx-serializable data for one multiple-choice poll option: its answer values, an optional
 * font defaulting to null, and a list of nullable color floats.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class MultiplePollChoice(
    val values: List<InteractionAnswersValue>?,
    val font: Font? = null,
    val color: List<Float?>,
)
