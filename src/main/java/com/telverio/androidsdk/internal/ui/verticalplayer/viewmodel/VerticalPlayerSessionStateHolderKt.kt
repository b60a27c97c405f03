/*
 * Decides whether already loaded stories can serve a start request: the list must be non-empty,
 * and a pinned story must match on both id and publish date.
 */
@file:JvmName("VerticalPlayerSessionStateHolderKt")

package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.internal.media.storyContentIdentity
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal fun VerticalPlayerStartRequest.matchesRetainedContent(
    stories: List<VerticalPlayerStory>,
): Boolean {
    if (stories.isEmpty()) return false

    // With no requested story any loaded content fits, and an id without a publish date is also
    // accepted without checking.
    val requestedStoryId = startStoryId ?: return true
    val requestedLastPublishDate = startStoryLastPublishDate

    return if (requestedLastPublishDate != null) {
        val requestedIdentity = storyContentIdentity(requestedStoryId, requestedLastPublishDate)
        stories.any { story -> story.contentIdentity == requestedIdentity }
    } else {
        true
    }
}
