/*
 * Holds a decoded stories response as one kotlinx.serialization data class, with display settings,
 * border colours, bubble modes, the story list and matched slots read from JSON keys of the same
 * names.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a key missing from the JSON decodes to null
 * instead of failing; only id is renamed, taken from the "_id" key.
 */
@Serializable
internal data class StoriesResponse(
    @SerialName("_id") val id: String? = null,
    val version: String? = null,
    val showPlayButton: Boolean ? = null,
    val showFeedStoryCoverAndTitle: Boolean ? = null,
    val spacing: Int ? = null,
    val borderColors: List<List<Int>>? = null,//Nullable
    val reorderedReadStories: Boolean ? = null,
    val playIcon: String? = null,
    val borderColor: List<Int>? = null,//Nullable
    val enableRead: Boolean ? = null,
    val borderRadius: Int ? = null,
    val showLabels: Boolean ? = null,
    val playerBorderRadius: Int ? = null,
    val playerType: String? = null,
    val flowCarouselBubbleModes: FlowCarouselBubbleModes? = null,//Nullable
    val stories: List<StoryValue>? = null,//Nullable
    val slotsMatched: List<String>? = null,//Nullable
    val disabled: Boolean ? = null,
    val maxVideosCover: Int? = null,//Nullable
)
