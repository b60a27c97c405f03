/*
 * Adapts an error callback taking a code and message into a call to onMultiplePollError. The call
 * carries the bound view, interaction and data, so whatever reports the failure does not need to
 * know which poll it belongs to.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView

internal class MultiplePollErrorListener(
    private val renderer: InteractionRenderer,
    private val view: MultiplePollView,
    private val interaction: MultiplePollInteraction,
    private val data: MultiplePollInteractionData
) : (Int, String) -> Unit {
    /**
     * The code and message reach the host exactly as received.
     */
    override fun invoke(errorCode: Int, errorMessage: String) {
        renderer.host.callbacks.onMultiplePollError(view, interaction, data, errorCode, errorMessage)
    }
}
