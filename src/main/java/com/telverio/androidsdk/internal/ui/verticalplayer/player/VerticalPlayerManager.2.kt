package com.telverio.androidsdk.internal.ui.verticalplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException

/**
 * Walks the whole cause chain, since a decoder init failure may be wrapped by other exceptions.
 */
@OptIn(UnstableApi::class)
internal fun PlaybackException.isDecoderInitializationError(): Boolean {
    var cause: Throwable? = this
    while (cause != null) {
        if (cause is DecoderInitializationException) return true
        cause = cause.cause
    }
    return false
}

/**
 * True only when the story changed and this slot holds the story that was current before; a null
 * or blank previous id never resets.
 */
internal fun shouldResetPlaybackPositionOnStoryChange(
    previousCurrentStoryId: String?,
    currentStoryId: String,
    slotStoryId: String
): Boolean {
    if (previousCurrentStoryId.isNullOrBlank()) return false
    if (previousCurrentStoryId == currentStoryId) return false
    return slotStoryId == previousCurrentStoryId
}
