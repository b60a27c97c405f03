/*
 * Tells whether a feed-opening attempt is still current: its generation must match and no close
 * may be underway.
 */
package com.telverio.androidsdk.internal.ui.feed

internal object FeedOpeningAttemptGuard {
    fun isCurrentSession(
        expectedGeneration: Long,
        currentGeneration: Long,
        isClosing: Boolean
    ): Boolean = !isClosing && expectedGeneration == currentGeneration

    /**
     * Also requires the very same adapter instance, compared by reference, and the same opening
     * position.
     */
    fun isCurrent(
        expectedGeneration: Long,
        currentGeneration: Long,
        expectedAdapter: Any,
        currentAdapter: Any?,
        expectedPosition: Int,
        currentOpeningPosition: Int,
        isClosing: Boolean
    ): Boolean = isCurrentSession(expectedGeneration, currentGeneration, isClosing) &&
        expectedAdapter === currentAdapter &&
        expectedPosition == currentOpeningPosition
}
