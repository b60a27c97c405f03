/*
 * Maps a distance from the current item to a buffered duration. Distance 0 gets currentDurationMs,
 * distances 1 to adjacentWindowSize get adjacentDurationMs, and larger distances get null, which
 * means not preloaded. With a window size of 0, only the current item is buffered.
 */
package com.telverio.androidsdk.internal.media

internal data class MediaWindowPreloadPolicy(
    val currentDurationMs: Long,
    val adjacentDurationMs: Long,
    val adjacentWindowSize: Int = 1
) {
    init {
        require(currentDurationMs >= 0L)
        require(adjacentDurationMs >= 0L)
        require(adjacentWindowSize >= 0)
    }

    fun durationMsForDistance(distance: Int): Long? = when {
        distance == 0 -> currentDurationMs
        distance in 1..adjacentWindowSize -> adjacentDurationMs
        else -> null
    }
}
