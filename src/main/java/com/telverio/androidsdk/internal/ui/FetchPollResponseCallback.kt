/*
 * Applies a stored poll index to a fetched options response and passes the updated copy to a
 * completion callback.
 */
package com.telverio.androidsdk.internal.ui

import com.telverio.androidsdk.internal.data.model.OptionsResponse
import com.telverio.androidsdk.internal.ui.interaction.poll.withSelectedOption

internal class FetchPollResponseCallback(
    private val result: OptionsResponse?,
    private val completion: (OptionsResponse) -> Unit,
    private val selectedPollIndex: Int?
) {
    fun run() {
        // When result is null, completion is never called, so the caller gets no callback at all.
        result?.let { options ->
            completion(
                options.copy(
                    options.options.withSelectedOption(selectedPollIndex)
                )
            )
        }
    }
}
