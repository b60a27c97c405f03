package com.telverio.androidsdk.internal.ui.trigger.cover

/**
 * Video cover playback is suspended while a horizontal or vertical modal player is visible.
 */
object VideoCoverPlaybackPolicy {
    /**
     * Either player being visible suspends covers. Playback is allowed only when both are hidden.
     */
    fun shouldSuspendForModalPlayer(
        horizontalPlayerVisible: Boolean,
        verticalPlayerVisible: Boolean,
    ): Boolean = horizontalPlayerVisible || verticalPlayerVisible
}
