/*
 * Backend contract for the players behind a story window. Calls are keyed by story id, and
 * activateWindow sets the current story together with optional neighbours.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import androidx.media3.common.Player
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal interface VerticalPlayerEngine {
    fun activateWindow(
        current: VerticalPlayerStory,
        previous: VerticalPlayerStory?,
        next: VerticalPlayerStory?,
        currentIndex: Int,
        autoplay: Boolean,
    )

    fun togglePlayPause(storyId: String)

    fun seekTo(storyId: String, positionMs: Long)

    /**
     * Unless overridden, a resume seek behaves exactly like an ordinary seek.
     */
    fun seekToResumePosition(storyId: String, positionMs: Long) = seekTo(storyId, positionMs)

    fun playerFor(storyId: String): Player?

    /** Returns whether the story was playing before the pause. */
    fun pauseForHostVisibility(storyId: String): Boolean

    fun resumeForHostVisibility(storyId: String)

    fun clearWindow()

    fun trimToCurrent()

    fun setScrollActive(scrolling: Boolean)

    fun release()
}
