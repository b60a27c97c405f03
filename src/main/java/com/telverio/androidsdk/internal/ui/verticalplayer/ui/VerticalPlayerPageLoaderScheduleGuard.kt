package com.telverio.androidsdk.internal.ui.verticalplayer.ui

/**
 * Tracks one delayed loader show task so repeated buffering events cannot stack
 * callbacks or show a loader after it has already been cancelled.
 */
internal class VerticalPlayerPageLoaderScheduleGuard {
    private var generation = 0L
    private var scheduled = false

    fun schedule(): Long? {
        if (scheduled) return null
        scheduled = true
        // Both schedule and cancel bump the generation, so older tokens fail consume.
        generation += 1L
        return generation
    }

    fun cancel() {
        generation += 1L
        scheduled = false
    }

    fun consume(token: Long): Boolean {
        if (!scheduled || token != generation) return false
        // A token is accepted once; consume then clears the pending slot.
        scheduled = false
        return true
    }
}
