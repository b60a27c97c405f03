/*
 * Forwards a visibility signal for a multiple-choice poll to onMultiplePollVisible. The view,
 * interaction and data are bound at construction.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView

internal class MultiplePollVisibleListener(
    private val renderer: InteractionRenderer,
    private val view: MultiplePollView,
    private val interaction: MultiplePollInteraction,
    private val data: MultiplePollInteractionData
) : () -> Unit {
    /**
     * Unlike the binary visible listener, this one does no response sync before notifying.
     */
    override fun invoke() {
        renderer.host.callbacks.onMultiplePollVisible(view, interaction, data)
    }
}
