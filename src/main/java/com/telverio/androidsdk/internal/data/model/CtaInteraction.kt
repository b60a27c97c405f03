/*
 * Serializable call-to-action interaction: id, type and position default to null, while timing and
 * data have no defaults and must be passed, though either may be null.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CtaInteraction(
    override val id: String? = null,
    override val type: String? = null,
    override val timing: Timing?,
    override val position: Position? = null,
    val data: CtaInteractionData?
) : Interaction()
