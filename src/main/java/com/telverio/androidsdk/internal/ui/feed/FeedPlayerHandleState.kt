/*
 * Applies a fetched feed state to the feed player, branching on empty, error and success. After
 * every listener callback or IO suspension the opening generation is checked again, so a feed
 * closed in the meantime stops here. On success the stories are ordered and the opening position
 * is resolved. The analytics payload is built only if none exists yet. A new FeedPlayerAdapter
 * then replaces the old one, the pager jumps to the opening page, and a posted callback starts
 * playback.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.data.model.WidgetDataSource
import com.telverio.androidsdk.internal.ui.feed.model.FeedState
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.utils.applyApiConfiguration
import com.telverio.androidsdk.toWidgetPlayerType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FeedPlayer.handleStateBody(expectedGeneration: Long, state: FeedState) {
    // Return at once when the guard rejects this generation against the current closeSequence and
    // isClosingFeed.
    if (!FeedOpeningAttemptGuard.isCurrentSession(expectedGeneration, closeSequence, isClosingFeed)) {
        return
    }

    if (state is FeedState.Empty) {
        triggerListener?.stopLoader()
        stories = emptyList()
        joinListener?.onPlayerFetchError("No stories available")
        sendEvent(JOINTrackingEvent.EVENT_STORY_ERROR)
        return
    }

    // The error branch still keeps any stories the state carries and records analytics with the
    // data source marked CACHE.
    if (state is FeedState.Error) {
        releaseOpeningPlayer()
        triggerListener?.stopLoader()
        if (!isOpeningGenerationCurrent(expectedGeneration)) return
        joinListener?.onPlayerFetchError(state.message)
        if (!isOpeningGenerationCurrent(expectedGeneration)) return
        stories = state.stories ?: emptyList()
        // A blank widgetId gives an empty version and skips the IO hop.
        val resolvedWidgetVersion =
            if (state.widgetId.isBlank()) "" else withContext(Dispatchers.IO) {
                resolvedWidgetVersion(state)
            }
        if (!isOpeningGenerationCurrent(expectedGeneration)) return
        // An existing payload is kept, so only the first state to reach this point sets the widget
        // fields.
        if (widgetPayload == null) {
            widgetPayload = WidgetAnalyticsPayload(
                widgetId = state.widgetId,
                widgetAlias = standaloneAlias,
                widgetVersion = resolvedWidgetVersion,
                widgetType = "standalone",
                widgetPlayerType = feedConfiguration.playerType.toWidgetPlayerType(),
                widgetDataLoadedSource = WidgetDataSource.CACHE,
                widgetStoryCount = state.stories?.size ?: 0,
                playerStartTime = standalonePlayerTime
            )
        }
        sendEvent(JOINTrackingEvent.EVENT_STORY_ERROR)
        return
    }

    if (state !is FeedState.Success) return
    if (!isOpeningGenerationCurrent(expectedGeneration)) return

    stories = orderStoriesForWidgetSnapshot(state.stories, widgetStoryOrder)
    // indexOf runs on the old list, because stories is reassigned only after sortedWith returns.
    // For read flags [true, false, true] this gives the order 1, 0, 2.
    if (widgetStoryOrder == null && reorderedReadStories) {
        // Unread stories first, original order kept within each group
        stories = stories.sortedWith(
            compareBy<FeedValue> { if (it.isRead) 1 else 0 }.thenBy { stories.indexOf(it) }
        )
    }

    val openingPosition = resolveOpeningPosition(stories, openingStoryId, state.position)
    // No usable opening position means the requested story is gone, so loading ends as a failed
    // opening.
    if (openingPosition == null) {
        releaseOpeningPlayer()
        stories = emptyList()
        triggerListener?.onPlayerOpeningFailed()
        joinListener?.onPlayerFetchError("Requested story is no longer available")
        return
    }
    fromPosition = openingPosition
    joinListener?.onPlayerFetchSuccess()
    if (!isOpeningGenerationCurrent(expectedGeneration)) return

    // The opening story's player is prepared before the widget load suspends.
    stories.getOrNull(fromPosition)?.let { prepareOpeningPlayer(it) }

    // When the configuration was resolved before the fetch, or widgetId is blank, widget is null
    // and the version becomes "".
    val widget = if (configurationResolvedBeforeFetch || state.widgetId.isBlank()) null
    else withContext(Dispatchers.IO) {
        loadSuccessWidget(state)
    }
    if (!isOpeningGenerationCurrent(expectedGeneration)) return

    val resolvedWidgetVersion = widget?.widgetVersion.orEmpty()
    if (widgetPayload == null) {
        widgetPayload = WidgetAnalyticsPayload(
            widgetId = state.widgetId,
            widgetAlias = standaloneAlias,
            widgetVersion = resolvedWidgetVersion,
            widgetType = "standalone",
            widgetPlayerType = feedConfiguration.playerType.toWidgetPlayerType(),
            widgetDataLoadedSource = WidgetDataSource.API,
            widgetStoryCount = state.stories.size,
            playerStartTime = standalonePlayerTime
        )
    }

    // The adapter gets a copy rather than the live configuration. Otherwise, API settings from the
    // loaded widget are layered on.
    val adapterPlayerConfiguration = if (configurationResolvedBeforeFetch) {
        feedConfiguration.copy()
    } else {
        feedConfiguration.applyApiConfiguration(widget)
    }
    prefetchPosterWindow(fromPosition)
    // Opening keeps only one offscreen page. The ready action raises the limit to 2 later.
    viewPager.offscreenPageLimit = 1
    val openingAdapter =
        FeedPlayerAdapter(
            stories = stories,
            listener = this,
            feedConfiguration = adapterPlayerConfiguration,
            analyticsListener = joinAnalyticsListener,
            openingPlayerProvider = FeedPlayerOpeningAdapter(this),
            shouldDeferOpeningReveal = FeedPlayerDeferRevealCheck(this),
        )
    // Runs when the last story ends by itself (nextItem with OnDismissAuto on the last page).
    onFeedFinished = onFeedFinished@{ hasScroll ->
                when (feedConfiguration.autoAdvance) {
                    // The slot is wrapped by total, so an empty list returns early instead of
                    // navigating.
                    AutoAdvanceOption.STORY -> {
                        val total = stories.size

                        if (total == 0) return@onFeedFinished
                        val autoScrollPage =
                            CircularPageNavigator.nextCircularSlotFor(
                                currentPosition,
                                hasScroll,
                                total,
                            )
                        viewPager.currentItem = autoScrollPage
                    }

                    AutoAdvanceOption.FEED -> {
                        closeFeed(OnDismissState.OnDismissAuto, StoryOrChapterExitReason.AUTO_ADVANCE)
                    }

                    else -> {
                        // Without auto-advance, a circular feed returns to the first page, and a
                        // non-circular one stays put.
                        if (isCircularScroll) {
                            viewPager.currentItem = 0
                        }
                    }
                }
            }
    (viewPager.adapter as? FeedPlayerAdapter)?.clearAdapter()
    viewPager.adapter = openingAdapter

    viewPager.setCurrentItem(fromPosition, false)
    // The close sequence is captured now, so the posted start can detect a close that happens
    // before it runs.
    val openingGeneration = closeSequence
    viewPager.post { ensureInitialContentAttachedAndStart(fromPosition, openingAdapter, openingGeneration) }
}
