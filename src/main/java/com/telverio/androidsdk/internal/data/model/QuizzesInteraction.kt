/*
 * Models a quiz interaction for kotlinx.serialization, carrying the shared Interaction fields plus
 * a quiz-specific data payload.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON lacking any of these keys still decodes.
 */
@Serializable
internal data class QuizzesInteraction(
    @SerialName("id")
    override val id: String? = null,
    @SerialName("type")
    override val type: String? = null,
    @SerialName("timing")
    override val timing: Timing? = null,
    @SerialName("position")
    override val position: Position? = null,
    @SerialName("data")
    val data: QuizzesInteractionData? = null,
) : Interaction()
