/*
 * Forwards a multiple-choice poll completion to the renderer host's callbacks. It binds the view,
 * interaction and data at construction, so a caller passing only an index and total still reaches
 * onMultiplePollCompleted.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView

internal class MultiplePollCompletedListener(
    private val renderer: InteractionRenderer,
    private val view: MultiplePollView,
    private val interaction: MultiplePollInteraction,
    private val data: MultiplePollInteractionData
) : (Int, Int) -> Unit {
    /**
     * Index and total pass through unchanged, and renderer.host is looked up on every call rather
     * than captured once.
     */
    override fun invoke(index: Int, total: Int) {
        renderer.host.callbacks.onMultiplePollCompleted(view, interaction, data, index, total)
    }
}
