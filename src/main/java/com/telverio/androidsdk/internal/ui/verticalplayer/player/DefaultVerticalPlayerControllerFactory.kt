/*
 * Default factory: create() builds a VerticalPlayerController and passes every argument through by
 * name. The controller's injectable engine, fetch action and resume store keep their defaults, so
 * it creates its own VerticalPlayerManager and takes fetching and resume storage from the
 * JOINGraph view model.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import android.content.Context
import androidx.media3.common.PlaybackException
import com.telverio.androidsdk.internal.data.StoryFetchPolicy
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal object DefaultVerticalPlayerControllerFactory : VerticalPlayerControllerFactory {
    /**
     * Optional parameters take the defaults declared in VerticalPlayerControllerFactory, because a
     * Kotlin override cannot redeclare default values.
     */
    override fun create(
        context: Context,
        alias: String,
        startIndex: Int,
        startStoryId: String?,
        maxStories: Int,
        customParameters: Map<String, String>,
        requestContext: StoryRequestContext?,
        fetchMode: VerticalPlayerFetchMode,
        initialHostPresenting: Boolean,
        productId: String?,
        fetchPolicy: StoryFetchPolicy,
        widgetStoryOrder: List<String>?,
        onStoryViewed: (String, Int) -> Unit,
        onPlaybackError: (VerticalPlayerStory, PlaybackException) -> Unit,
    ): VerticalPlayerCoordinator = VerticalPlayerController(
        context = context,
        alias = alias,
        startIndex = startIndex,
        startStoryId = startStoryId,
        maxStories = maxStories,
        customParameters = customParameters,
        requestContext = requestContext,
        fetchMode = fetchMode,
        productId = productId,
        fetchPolicy = fetchPolicy,
        initialHostPresenting = initialHostPresenting,
        widgetStoryOrder = widgetStoryOrder,
        onStoryViewed = onStoryViewed,
        onPlaybackError = onPlaybackError,
    )
}
