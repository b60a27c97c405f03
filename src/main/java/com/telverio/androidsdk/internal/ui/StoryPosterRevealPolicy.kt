package com.telverio.androidsdk.internal.ui

/**
 * UI-free state rules for story posters. The poster is the loading background and must disappear
 * only after playback has moved beyond the static source image.
 */
internal object StoryPosterRevealPolicy {
    internal enum class Decision {
        WAIT,
        CONTENT,
        LOADING_FALLBACK
    }

    fun decide(
        posterLoaded: Boolean,
        firstFrameRendered: Boolean,
        posterUnavailable: Boolean
    ): Decision {
        return when {
            // A loaded poster or a rendered first frame shows content even when the poster is also
            // flagged unavailable.
            posterLoaded || firstFrameRendered -> Decision.CONTENT
            posterUnavailable -> Decision.LOADING_FALLBACK
            else -> Decision.WAIT
        }
    }

    /**
     * Fires only for the current, not yet displayed story, once decide leaves WAIT;
     * LOADING_FALLBACK counts as ready too.
     */
    fun shouldNotifyReady(
        decision: Decision,
        isCurrent: Boolean,
        alreadyDisplayed: Boolean
    ): Boolean = isCurrent && !alreadyDisplayed && decision != Decision.WAIT

    /**
     * A rendered but paused first frame keeps the poster visible.
     */
    fun shouldHidePoster(
        firstFrameRendered: Boolean,
        isPlaying: Boolean
    ): Boolean = firstFrameRendered && isPlaying
}
