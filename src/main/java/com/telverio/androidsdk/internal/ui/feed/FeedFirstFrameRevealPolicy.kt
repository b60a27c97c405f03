package com.telverio.androidsdk.internal.ui.feed

/** Video frames are revealed right away on offscreen pages, and on the current page only once it plays. */
internal object FeedFirstFrameRevealPolicy {
    /**
     * The current page while paused is the only case that returns false.
     */
    fun shouldReveal(
        isCurrentPage: Boolean,
        isPlaying: Boolean
    ): Boolean = isPlaying || !isCurrentPage
}
