@file:JvmName("TriggerValueKt")

package com.telverio.androidsdk.internal.ui.trigger.model

fun List<TriggerValue>.toTriggerItems(onePerStoryFlowIds: List<String>?): List<TriggerItem> {
    val onePerFlowIds = (onePerStoryFlowIds ?: emptyList()).toHashSet()

    // LinkedHashMap keeps the order of the stories list. We group by flowId
    // whenever it is NOT in the one-per-story list; null or blank flowIds and flowIds that are
    // marked as one-per-story never group, so each of those stories stays standalone.
    val groups = linkedMapOf<String, MutableList<TriggerValue>>()
    for (story in this) {
        val flowId = story.flowId?.takeUnless { it.isBlank() }
        val key = when {
            // The "story:" and "flow:" prefixes stop a story id from colliding with an equal
            // flowId.
            flowId == null -> "story:${story.id}"
            flowId in onePerFlowIds -> "story:${story.id}"
            else -> "flow:$flowId"
        }
        groups.getOrPut(key) { mutableListOf() }.add(story)
    }

    // Example: stories in flows A, B, A yield two items, [A, A] then [B].
    return groups.values.map { TriggerItem(it) }
}

fun List<TriggerItem>.positionForStory(storyId: String): Int {
    // Returns -1 when no item contains the story.
    return indexOfFirst { it.containsStory(storyId) }
}
