/*
 * Holds what is needed to open the vertical player and derives two keys from it. The session key
 * is built from the fields that define which stories are loaded. The opening key combines the
 * session key with the start position and the host and presentation modes.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.ui.player.session.PlayerSessionKey
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerFetchMode

internal data class VerticalPlayerStartRequest(
    val alias: String,
    val startIndex: Int,
    val startStoryId: String?,
    val startStoryLastPublishDate: Long? = null,
    val maxStories: Int,
    val hostMode: VerticalPlayerHostMode,
    val presentationMode: VerticalPlayerPresentationMode,
    val customParameters: Map<String, String>,
    val fetchMode: VerticalPlayerFetchMode,
    val productId: String? = null,
    val requestContext: StoryRequestContext?,
    val onFirstVideoReady: (() -> Unit)?,
    /** Optional story order of the widget. */
    val widgetStoryOrder: List<String>? = null,
    val contentRevision: String? = null,
) {
    /**
     * Recomputed on every read. startIndex, startStoryId, the two modes, widgetStoryOrder and
     * onFirstVideoReady are left out, so requests differing only in those give the same session
     * key; fetchMode enters only by its name.
     */
    val sessionKey: PlayerSessionKey
        get() = PlayerSessionKey.of(
            requestContext = requestContext,
            alias = alias,
            customParameters = customParameters,
            productId = productId,
            maxStories = maxStories,
            fetchModeId = fetchMode.name,
            contentRevision = contentRevision,
        )

    /**
     * Also built anew on each read, with no caching, so two requests with equal sessions but
     * different start stories or modes yield different opening keys.
     */
    val openingKey: VerticalPlayerOpeningKey
        get() = VerticalPlayerOpeningKey(
            sessionKey = sessionKey,
            startIndex = startIndex,
            startStoryId = startStoryId,
            startStoryLastPublishDate = startStoryLastPublishDate,
            hostMode = hostMode,
            presentationMode = presentationMode,
        )
}
