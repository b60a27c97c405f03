package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState

/**
 * Owns the visibility policy for the transient loader shown above a vertical
 * player page.
 */
internal object VerticalPlayerPageLoaderPolicy {
    fun shouldSchedule(
        state: VerticalPlayerPlaybackState?,
        isCurrentPage: Boolean
    ): Boolean {
        // Only buffering on the current page schedules. A null state never does, so the loader
        // resets.
        return isCurrentPage && state?.isBuffering == true
    }
}
