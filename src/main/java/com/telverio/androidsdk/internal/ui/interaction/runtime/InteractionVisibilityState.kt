/*
 * Pairs a playback position in milliseconds with the interactions-enabled flag.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

data class InteractionVisibilityState(
    val positionMs: Long,
    val areInteractionsEnabled: Boolean
)
