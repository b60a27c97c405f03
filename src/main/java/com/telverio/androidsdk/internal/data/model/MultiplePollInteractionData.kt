/*
 * Holds a multiple-choice poll's display settings, which kotlinx.serialization maps to and from
 * JSON under the listed key names.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only color has no default, so decoding JSON without a color key fails; any other missing key
 * takes its shown default.
 */
@Serializable
internal data class MultiplePollInteractionData(
    @SerialName("backgroundMode")
    val backgroundMode: String? = null,
    @SerialName("color")
    val color: List<Float?>,
    @SerialName("title")
    val title: InteractionTitle? = null,
    @SerialName("choices")
    val choices: MultiplePollChoice? = null,
    @SerialName("showPercentageAnswers")
    val showPercentageAnswers: Boolean = false,
    @SerialName("showTotalVotes")
    val showTotalVotes: Boolean? = false,
    @SerialName("creationDate")
    val creationDate: Long? = null
)
