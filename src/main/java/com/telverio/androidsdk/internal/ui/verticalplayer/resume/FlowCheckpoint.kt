/*
 * Holds a kotlinx-serializable snapshot of a content item list plus one story's playback position
 * and flags.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.resume

import kotlinx.serialization.Serializable

/**
 * A lastAccess value missing from decoded input falls back to 0L.
 */
@Serializable
internal data class FlowCheckpoint(
    val items: List<FlowContentItem>,
    val storyId: String,
    val positionMs: Long,
    val restart: Boolean,
    val isRead: Boolean,
    val lastAccess: Long = 0L,
)
