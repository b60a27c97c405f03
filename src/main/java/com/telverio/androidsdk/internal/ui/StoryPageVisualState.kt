/*
 * Tracks one page's poster and first-video-frame state and passes it to StoryPosterRevealPolicy to
 * decide what the page shows. The poster callbacks set loaded and unavailable as opposites. A
 * rendered frame counts only while the same video output object stays attached, and onNewBinding
 * or onDetached reset every flag.
 */
package com.telverio.androidsdk.internal.ui

internal class StoryPageVisualState {
    var posterLoaded: Boolean = false
        private set

    var firstFrameRendered: Boolean = false
        private set

    private var posterUnavailable: Boolean = false
    private var renderedVideoOutput: Any? = null

    val revealDecision: StoryPosterRevealPolicy.Decision
        get() = StoryPosterRevealPolicy.decide(
            posterLoaded,
            firstFrameRendered,
            posterUnavailable,
        )

    fun onPosterRequestStarted() {
        posterLoaded = false
        posterUnavailable = false
    }

    fun onPosterLoaded() {
        posterLoaded = true
        posterUnavailable = false
    }

    fun onPosterUnavailable() {
        posterLoaded = false
        posterUnavailable = true
    }

    fun onFirstFrameRendered(videoOutput: Any? = null) {
        firstFrameRendered = true
        renderedVideoOutput = videoOutput
    }

    // The rendered first frame only counts if the very same video output is still attached.
    fun prepareForReveal(retainedVideoOutput: Any? = null) {
        // Compared by identity, so a null argument or a different output discards the earlier
        // frame and the reveal waits for a new one.
        if (retainedVideoOutput == null || retainedVideoOutput !== renderedVideoOutput) {
            firstFrameRendered = false
            renderedVideoOutput = null
        }
    }

    fun onNewBinding() {
        posterLoaded = false
        firstFrameRendered = false
        renderedVideoOutput = null
        posterUnavailable = false
    }

    fun onDetached() {
        onNewBinding()
    }
}
