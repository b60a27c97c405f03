/*
 * Holds everything the vertical player shows and plays for one story as an immutable value. It
 * also exposes a content identity derived from the story id and last publish date.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.media.StoryContentIdentity
import com.telverio.androidsdk.internal.media.storyContentIdentity

internal data class VerticalPlayerStory(
    val id: String,
    val analyticsId: String,
    val videoUrl: String,
    val thumbnailUrl: String,
    val posterUrl: String,
    val title: String,
    val label: String,
    val hashtags: List<String>,
    val soundtrack: String?,
    val author: VerticalPlayerAuthor,
    val stats: VerticalPlayerStats,
    val chapters: List<Pair<Float, Float>>,
    val interactions: List<Interaction>,
    val durationMs: Long,
    val clipStartMs: Long,
    val clipEndMs: Long?,
    val hasSound: Boolean,
    val position: Int,
    val lastPublishDate: Long,
) {
    /**
     * Recomputed on each access from id and lastPublishDate only, so no other field affects it.
     */
    val contentIdentity: StoryContentIdentity
        get() = storyContentIdentity(storyId = id, lastPublishDate = lastPublishDate)
}
