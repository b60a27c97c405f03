package com.telverio.androidsdk.internal.ui.feed

/**
 * Page arithmetic for a feed that wraps around after its last story.
 */
internal object CircularPageNavigator {
    /**
     * The page after [currentPage], wrapping to 0 after the last of [total] pages; without
     * [hasScroll] the player stays where it is. With 3 pages, 2 gives 0.
     */
    fun nextCircularSlotFor(currentPage: Int, hasScroll: Boolean, total: Int): Int =
        if (hasScroll) (currentPage + 1).mod(total) else currentPage
}
