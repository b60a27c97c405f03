/*
 * Holds the playback data for one item. toMediaItem carries only the id, as the media id, and the
 * URI; the clip bounds, duration and sound flag are not set on it.
 */
package com.telverio.androidsdk.internal.media

import androidx.media3.common.MediaItem

internal data class PlayableItem(
    val id: String,
    val playbackUri: String,
    val clipStartMs: Long = 0L,
    val clipEndMs: Long? = null,
    val durationMs: Long = 0L,
    val hasSound: Boolean = true
) {
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setUri(playbackUri)
        .build()
}
