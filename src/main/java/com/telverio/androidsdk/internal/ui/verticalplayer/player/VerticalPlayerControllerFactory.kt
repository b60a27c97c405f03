/*
 * Seam for creating a VerticalPlayerCoordinator. Implementations receive the request fields and
 * host callbacks, and DefaultVerticalPlayerControllerFactory returns a VerticalPlayerController.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import android.content.Context
import androidx.media3.common.PlaybackException
import com.telverio.androidsdk.internal.data.StoryFetchPolicy
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal interface VerticalPlayerControllerFactory {
    /**
     * Defaults declared here apply to every implementation, because overriding functions inherit
     * them: a presenting host, network-first policy, no widget order and no-op callbacks.
     */
    fun create(
        context: Context,
        alias: String,
        startIndex: Int,
        startStoryId: String?,
        maxStories: Int,
        customParameters: Map<String, String>,
        requestContext: StoryRequestContext?,
        fetchMode: VerticalPlayerFetchMode,
        initialHostPresenting: Boolean = true,
        productId: String? = null,
        fetchPolicy: StoryFetchPolicy = StoryFetchPolicy.NETWORK_FIRST,
        widgetStoryOrder: List<String>? = null,
        onStoryViewed: (String, Int) -> Unit = { _, _ -> },
        onPlaybackError: (VerticalPlayerStory, PlaybackException) -> Unit = { _, _ -> },
    ): VerticalPlayerCoordinator
}
