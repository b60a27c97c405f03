/*
 * Reports that a binary poll became visible and first brings an already-answered view back in step
 * with its response. The sync happens before the host is told.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView

internal class BinaryPollVisibleListener(
    private val renderer: InteractionRenderer,
    private val view: BinaryPollView,
    private val interaction: BinaryPollInteraction,
    private val data: BinaryPollInteractionData
) : () -> Unit {
    override fun invoke() {
        // A view with no selection skips the sync. A null id falls back to an empty string, as in
        // the selection listener.
        if (view.indexSelected != null) {
            view.syncPollResponse(interaction.id ?: "", data.showPercentageAnswers)
        }
        renderer.host.callbacks.onBinaryPollVisible(view, interaction, data)
    }
}
