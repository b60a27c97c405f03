package com.telverio.androidsdk.internal.ui.player.session

/**
 * Tracks why playback must remain paused or may be resumed.
 *
 * User intent is persisted across scrubbing, but host/window visibility only
 * permits an automatic resume when that host is currently presenting.
 */
internal class PlaybackResumeState(initialHostPresenting: Boolean = true) {
    private var resumeAfterScrub = false
    private var resumeAfterHostVisibility = false
    private var hostPresenting = initialHostPresenting

    val isHostPresenting: Boolean
        get() = hostPresenting

    fun resolveAutoplay(requested: Boolean): Boolean {
        if (!requested) return false
        // Autoplay requested while the host is hidden becomes a pending host resume.
        if (!hostPresenting) resumeAfterHostVisibility = true
        return hostPresenting
    }

    fun onScrubStarted(wasPlaybackRequested: Boolean) {
        resumeAfterScrub = wasPlaybackRequested
    }

    fun consumeScrubResume(): Boolean {
        // Single use: the scrub intent is cleared even when the host is not presenting.
        val shouldResume = hostPresenting && resumeAfterScrub
        resumeAfterScrub = false
        return shouldResume
    }

    fun setHostPresenting(presenting: Boolean) {
        hostPresenting = presenting
        // Fully hiding drops both intents, unlike setHostTemporarilyHidden.
        if (!presenting) {
            resumeAfterHostVisibility = false
            resumeAfterScrub = false
        }
    }

    fun setHostTemporarilyHidden() {
        hostPresenting = false
        // Drops a pending scrub resume but keeps the host resume intent.
        resumeAfterScrub = false
    }

    fun onHostPaused(wasPlaybackActive: Boolean) {
        // Pauses while not presenting add no resume intent.
        if (hostPresenting) {
            resumeAfterHostVisibility = resumeAfterHostVisibility || wasPlaybackActive
        }
    }

    fun canResumeHost(): Boolean = hostPresenting && resumeAfterHostVisibility

    fun consumeHostResume(): Boolean {
        if (!canResumeHost()) return false
        resumeAfterHostVisibility = false
        return true
    }

    /**
     * Opening again presents the host and discards any stale host resume.
     */
    fun onWarmOpen() {
        hostPresenting = true
        resumeAfterHostVisibility = false
    }

    fun clearHostResume() {
        resumeAfterHostVisibility = false
    }
}
