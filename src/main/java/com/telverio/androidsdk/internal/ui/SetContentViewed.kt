package com.telverio.androidsdk.internal.ui

import androidx.lifecycle.viewModelScope
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import kotlinx.coroutines.launch

/**
 * Marks a single [TriggerValue] story as viewed.
 *
 * Encapsulates the `${id}_${lastPublishDate}` key convention the repository
 * uses to persist view state.
 * @param content the content item to mark as viewed
 */
internal fun JOINStoriesViewModel.setContentViewed(content: TriggerValue) {
    viewModelScope.launch {
        // Built exactly as in isContentViewed; any other format saves state that reads never find.
        val storyId = "${content.id}_${content.lastPublishDate}"
        repository.saveContentViewed(storyId)
    }
}
