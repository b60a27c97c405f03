/*
 * Handles a tap on a binary poll option by showing the result and sending the response. Guards at
 * two levels keep one view from answering twice: the view's current selection and the view model's
 * answered record for the interaction id.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import kotlinx.coroutines.launch

internal class BinaryPollSelectionListener(
    private val view: BinaryPollView,
    private val renderer: InteractionRenderer,
    private val interaction: BinaryPollInteraction,
    private val data: BinaryPollInteractionData
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // A view that already holds a selection ignores further taps synchronously, before any
        // coroutine starts.
        if (view.indexSelected != null) return
        // The answered check and the send run in a coroutine on JOINGraph.mainLocalScope, so
        // invoke returns before either finishes.
        JOINGraph.mainLocalScope.launch {
            // A null id becomes an empty string, and that value is still used for the answered
            // check, the display and the send.
            val id = interaction.id ?: ""
            val viewModel = renderer.host.viewModel
            // If the view model already records this id as answered, nothing is displayed or sent.
            if (viewModel.isAnsweredInteraction(id)) {
                return@launch
            }
            // The result is shown before sending, and a send failure only reports through
            // onBinaryPollError without hiding it again.
            view.displayResult(data.showPercentageAnswers, id, index)
            viewModel.sendPollResponse(id, index) { errorCode, errorMessage ->
                renderer.host.callbacks.onBinaryPollError(view, interaction, data, errorCode, errorMessage)
            }
        }
    }
}
