/*
 * Tags each poster request with a rising generation so stale completions are ignored. invalidate
 * bumps the generation, so any outstanding request then fails completeRequest.
 */
package com.telverio.androidsdk.internal.ui

internal class StoryPosterRequestGuard {
    var hasActiveRequest: Boolean = false
        private set

    private var generation: Long = 0

    fun beginRequest(): Long {
        hasActiveRequest = true
        generation += 1
        return generation
    }

    fun invalidate() {
        generation += 1
        hasActiveRequest = false
    }

    fun isCurrent(requestGeneration: Long): Boolean =
        requestGeneration == generation

    fun completeRequest(requestGeneration: Long): Boolean {
        // This clears the active flag, so it returns true at most once per current request.
        if (!hasActiveRequest || !isCurrent(requestGeneration)) return false
        hasActiveRequest = false
        return true
    }
}
