/*
 * Sealed base for interactions, where each subtype must supply a nullable id, type, timing and
 * position.
 */
package com.telverio.androidsdk.internal.data.model

import com.telverio.androidsdk.internal.data.local.converter.InteractionSerializer
import kotlinx.serialization.Serializable

/**
 * InteractionSerializer replaces the plugin-generated sealed-class serializer for this hierarchy.
 */
@Serializable(with = InteractionSerializer::class)
internal sealed class Interaction {
    abstract val id: String?
    abstract val type: String?
    abstract val timing: Timing?
    abstract val position: Position?
}
