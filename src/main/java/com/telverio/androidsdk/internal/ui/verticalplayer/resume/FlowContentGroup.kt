package com.telverio.androidsdk.internal.ui.verticalplayer.resume

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal data class FlowContentGroup(
    val teamId: String,
    val flowId: String,
    val items: List<FlowContentItem>,
) {
    /**
     * A JSON array such as ["a","b"] keeps distinct id pairs from colliding, even if an id
     * contains commas or quotes.
     */
    val key: String
        get() = Json.encodeToString(listOf(teamId, flowId))

    /**
     * Copies of the items whose content id is set to the value returned by [FlowContentItem.getContentId].
     */
    val checkpointItems: List<FlowContentItem>
        get() = items.map { it.copy(contentId = it.contentId) }
}
