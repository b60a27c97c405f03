/*
 * Turns a no-argument exit signal from a binary poll into a call to onBinaryPollExit. The call
 * carries the view, interaction and data bound when the listener was built.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView

internal class BinaryPollExitListener(
    private val renderer: InteractionRenderer,
    private val view: BinaryPollView,
    private val interaction: BinaryPollInteraction,
    private val data: BinaryPollInteractionData
) : () -> Unit {
    /**
     * Nothing is checked first, so each invocation reports the exit again.
     */
    override fun invoke() {
        renderer.host.callbacks.onBinaryPollExit(view, interaction, data)
    }
}
