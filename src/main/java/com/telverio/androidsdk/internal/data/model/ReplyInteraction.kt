/*
 * Decoded from JSON by kotlinx.serialization, it overrides Interaction's id, type, timing and
 * position and adds a data payload.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so absent keys still decode.
 */
@Serializable
internal data class ReplyInteraction(
    @SerialName("id")
    override val id: String? = null,
    @SerialName("type")
    override val type: String? = null,
    @SerialName("timing")
    override val timing: Timing? = null,
    @SerialName("position")
    override val position: Position? = null,
    @SerialName("data")
    val data: ReplyInteractionData? = null,
) : Interaction()
