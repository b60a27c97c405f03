/*
 * Picks which stories a vertical player targets: the current story, plus its previous and next
 * neighbours unless currentOnly is set.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal data class VerticalPlayerWindow(
    val current: VerticalPlayerStory,
    val previous: VerticalPlayerStory?,
    val next: VerticalPlayerStory?,
    val currentOnly: Boolean
) {
    /**
     * Ordered current, previous, next by id; a neighbour with an existing id replaces that entry's
     * value but keeps its original position.
     */
    val targetStories: LinkedHashMap<String, VerticalPlayerStory> =
        linkedMapOf(current.id to current).apply {
            if (!currentOnly) {
                previous?.let { put(it.id, it) }
                next?.let { put(it.id, it) }
            }
        }

    /**
     * Neighbours only, with missing ones dropped.
     */
    val adjacentStories: List<VerticalPlayerStory> =
        if (currentOnly) {
            emptyList()
        } else {
            listOfNotNull(previous, next)
        }
}
