/*
 * Quiz interaction settings decoded by kotlinx.serialization; only color has no default, so input
 * must contain it.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key "answers" fills values; every other property is keyed by its own name.
 */
@Serializable
internal data class QuizzesInteractionData(
    val backgroundMode: String? = null,
    val color: List<Float?>,

    val title: InteractionTitle? = null,
    @SerialName("answers")
    val values: QuizzesInteractionAnswers? = null,
    val idCorrectAnswer: String? = null,

    val creationDate: Long? = null
)
