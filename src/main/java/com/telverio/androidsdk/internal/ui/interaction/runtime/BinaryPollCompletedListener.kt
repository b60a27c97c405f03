/*
 * Forwards a binary poll completion to the renderer host's callbacks. It binds the view,
 * interaction and data at construction, so a caller passing only an index and total still reaches
 * onBinaryPollCompleted with full context.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView

internal class BinaryPollCompletedListener(
    private val renderer: InteractionRenderer,
    private val view: BinaryPollView,
    private val interaction: BinaryPollInteraction,
    private val data: BinaryPollInteractionData
) : (Int, Int) -> Unit {
    /**
     * Index and total pass through unchanged, and renderer.host is looked up on every call rather
     * than captured once.
     */
    override fun invoke(index: Int, total: Int) {
        renderer.host.callbacks.onBinaryPollCompleted(view, interaction, data, index, total)
    }
}
