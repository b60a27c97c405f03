/*
 * Describes one feed story: chapter ranges, interactions, read and sound flags, plus a content
 * identity derived from id and publish date.
 */
package com.telverio.androidsdk.internal.ui.feed.model

import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.media.StoryContentIdentity
import com.telverio.androidsdk.internal.media.storyContentIdentity

internal data class FeedValue(
    val id: String,
    val analyticsId: String,
    val url: String,
    val lastPublishDate: Long,
    val urlImage: String,
    val title: String,
    val label: String,
    val poster: String,
    val chapters: List<Pair<Float, Float>>,
    val interactions: List<Interaction>,
    val position: Int,
    val isRead: Boolean,
    val hasSound: Boolean
) {
    /**
     * Computed on every access rather than stored, so it follows the id and lastPublishDate of
     * whichever copy is read.
     */
    val contentIdentity: StoryContentIdentity
        get() = storyContentIdentity(id, lastPublishDate)
}
