/*
 * Snapshot of player position, buffering, duration and play, ready or ended flags.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

internal data class VerticalPlayerPlaybackState(
    val positionMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isReady: Boolean = false,
    val isEnded: Boolean = false,
)
