package com.telverio.androidsdk.internal.ui.feed

/**
 * Decides whether the video reveal of the opening cell is deferred while the feed is not displayed.
 */
internal object FeedOpeningRevealPolicy {

    /**
     * True only for the opening cell while the feed is hidden; other cells reveal normally.
     */
    fun shouldDeferVideoReveal(
        isFeedDisplayed: Boolean,
        position: Int,
        openingPosition: Int,
    ): Boolean = !isFeedDisplayed && position == openingPosition
}
