/*
 * Serializable Interaction carrying only the shared id, type, timing and position fields; timing
 * has no default, so every construction must pass it, even as null.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EmptyInteraction(
    override val id: String? = null,
    override val type: String? = null,
    override val timing: Timing?,
    override val position: Position? = null
) : Interaction()
