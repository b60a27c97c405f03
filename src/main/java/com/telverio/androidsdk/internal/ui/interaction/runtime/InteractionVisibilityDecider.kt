/*
 * Decides if an interaction shows at a playback position, given its window in seconds.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

object InteractionVisibilityDecider {
    fun shouldShow(positionMs: Long, startSeconds: Float, endSeconds: Float, areInteractionsEnabled: Boolean): Boolean {
        if (!areInteractionsEnabled) return false
        // A 2.5–4 s window shows positions 2500 to 3999 ms.
        val startMs = startSeconds * 1000f
        val endMs = endSeconds * 1000f
        // End of the window is exclusive
        return positionMs.toFloat() in startMs..<endMs
    }
}
