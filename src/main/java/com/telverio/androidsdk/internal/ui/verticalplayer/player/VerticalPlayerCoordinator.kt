/*
 * Contract the player UI drives: it observes uiState, forwards selection, seeking, scrubbing,
 * host-visibility and fetch requests, and calls dispose() when finished.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import androidx.media3.common.Player
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerUiState
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeTarget
import kotlinx.coroutines.flow.StateFlow

internal interface VerticalPlayerCoordinator {
    val uiState: StateFlow<VerticalPlayerUiState>

    fun selectStory(index: Int, autoplay: Boolean = true)

    fun togglePlayPause()

    fun seekTo(positionMs: Long)

    /**
     * By default a resume seek is an ordinary seek; VerticalPlayerController overrides this.
     */
    fun seekToResumePosition(positionMs: Long) = seekTo(positionMs)

    /**
     * By default no resume target is offered; VerticalPlayerController overrides this with its
     * group lookup.
     */
    fun resolveResumeTarget(storyId: String?): FlowResumeTarget? = null

    fun playerFor(storyId: String): Player?

    fun pauseCurrentPlayback()

    fun resumeCurrentPlayback()

    fun setHostPresenting(presenting: Boolean)

    fun setHostTemporarilyHidden()

    fun pauseForHostVisibility()

    fun trimForHostInvisibility()

    fun resumeForHostVisibility()

    fun resumeForWarmOpen()

    fun restartCurrentPlayback()

    fun setScrollActive(scrolling: Boolean)

    fun refreshContent()

    fun retry()

    fun dispose()
}
