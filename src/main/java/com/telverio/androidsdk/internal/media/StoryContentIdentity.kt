/*
 * Ties a media item to a story version: mediaKey and the URL query both carry lastPublishDate, so
 * a republished story gets a new media id and a new URL.
 */
package com.telverio.androidsdk.internal.media

import androidx.media3.common.MediaItem

internal data class StoryContentIdentity(
    val storyId: String,
    val lastPublishDate: Long,
) {
    val mediaKey: String
        get() = "${storyId}_$lastPublishDate"

    fun versionedUrl(rawUrl: String): String = rawUrl.withStoryContentVersion(lastPublishDate)

    fun mediaItem(rawUrl: String): MediaItem = MediaItem.Builder()
        .setUri(versionedUrl(rawUrl))
        .setMediaId(mediaKey)
        .build()
}
