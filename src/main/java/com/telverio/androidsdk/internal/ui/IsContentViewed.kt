package com.telverio.androidsdk.internal.ui

import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks whether a single [TriggerValue] story has been viewed.
 *
 * Encapsulates the `${id}_${lastPublishDate}` key convention the
 * repository uses to persist view state.
 * @param content the content item to check
 * @return whether the story has been viewed
 */
internal suspend fun JOINStoriesViewModel.isContentViewed(content: TriggerValue): Boolean =
    withContext(Dispatchers.IO) {
        // The key includes lastPublishDate, so a story republished with a new date reads as
        // unviewed; it must match setContentViewed.
        val storyId = "${content.id}_${content.lastPublishDate}"
        repository.isStoryViewed(storyId)
    }
