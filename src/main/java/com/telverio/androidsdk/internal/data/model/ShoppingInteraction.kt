/*
 * Holds one shopping interaction decoded with kotlinx.serialization, made of the fields it
 * overrides from Interaction plus a ShoppingData payload under the "data" key.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object that lacks any of these keys still decodes.
 */
@Serializable
internal data class ShoppingInteraction(
    @SerialName("id")
    override val id: String? = null,
    @SerialName("type")
    override val type: String? = null,
    @SerialName("timing")
    override val timing: Timing? = null,
    @SerialName("position")
    override val position: Position? = null,
    @SerialName("data")
    val data: ShoppingData? = null
) : Interaction()
