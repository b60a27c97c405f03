/*
 * A story opening completes only when the visible page is this story and its media is both ready
 * and playing.
 */
package com.telverio.androidsdk.internal.ui

internal object StoryOpeningReadinessPolicy {
    fun canComplete(
        visibleStoryId: String?,
        currentStoryId: String,
        mediaReady: Boolean,
        mediaPlaying: Boolean,
    ): Boolean = visibleStoryId == currentStoryId && mediaReady && mediaPlaying
}
