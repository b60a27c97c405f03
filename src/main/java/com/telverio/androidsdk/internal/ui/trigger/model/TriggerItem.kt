package com.telverio.androidsdk.internal.ui.trigger.model

/**
 * UI presentation item for a single trigger circle.
 *
 * A trigger can group multiple stories under one circle. Playback position in the player pager
 * is represented by the first story.
 *
 * @property stories Grouped stories represented by this circle. Must contain at least one story.
 * The first story is used as the cover and for player positioning.
 * @property flowReadState Optional provider of the read state; when absent, the item is read if any story is read.
 */
data class TriggerItem(
    val stories: List<TriggerValue>,
    val flowReadState: (() -> Boolean)? = null,
) {
    init {
        // Guarantees that coverStory's first() never throws on an empty list.
        require(stories.isNotEmpty()) { "A trigger item must contain at least one story" }
    }

    val coverStory: TriggerValue
        get() = stories.first()

    val playerPosition: Int
        get() = coverStory.position

    val isRead: Boolean
        get() = flowReadState?.invoke() ?: stories.any { it.isRead }

    fun containsStory(storyId: String): Boolean {
        return stories.any { it.id == storyId }
    }

    fun containsPlayerPosition(position: Int): Boolean {
        // Matches any grouped story, not only the cover.
        return stories.any { it.position == position }
    }
}
