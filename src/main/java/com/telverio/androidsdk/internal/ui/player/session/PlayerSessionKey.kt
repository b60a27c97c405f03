/*
 * Identifies a player session by request context, alias, custom parameters, product, story limit,
 * fetch mode and content revision; the private constructor forces creation through of(), which
 * stores the parameters as a key-sorted copy.
 */
package com.telverio.androidsdk.internal.ui.player.session

import com.telverio.androidsdk.internal.data.StoryRequestContext

internal data class PlayerSessionKey private constructor(
    val requestContext: StoryRequestContext?,
    val alias: String,
    val customParameters: Map<String, String>,
    val productId: String?,
    val maxStories: Int,
    val fetchModeId: String,
    val contentRevision: String?
) {

    companion object {

        /**
         * contentRevision defaults to null, so callers that ignore revisions still get equal keys
         * for equal inputs.
         */
        fun of(
            requestContext: StoryRequestContext?,
            alias: String,
            customParameters: Map<String, String>,
            productId: String?,
            maxStories: Int,
            fetchModeId: String,
            contentRevision: String? = null
        ) = PlayerSessionKey(
            requestContext,
            alias,
            customParameters.toSortedMap().toMap(),
            productId,
            maxStories,
            fetchModeId,
            contentRevision
        )
    }
}
