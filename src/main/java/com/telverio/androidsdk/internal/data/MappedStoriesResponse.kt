/*
 * Groups the story list with its widget so both travel as one result.
 */
package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.WidgetEntity

internal data class MappedStoriesResponse(
    val stories: List<StoryEntity>,
    val widget: WidgetEntity
)
