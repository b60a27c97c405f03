/*
 * Runs once the opening animation finishes, if the feed has not been closed or re-opened since the
 * token was taken. It lets the opening video show and loads posters for the neighbouring pages. It
 * also registers back handling, signals that loading is done and reports how long the opening
 * took.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.ui.feed.content.ContentPlayer

internal class FeedPlayerPlayerIsReadyAction(
    private val animationCloseToken: Long,
    private val feedPlayer: FeedPlayer,
    private val openingContent: ContentPlayer?,
    private val openingPosition: Int,
) : () -> Unit {
    override fun invoke() {
        if (
            animationCloseToken != feedPlayer.closeSequence ||
            feedPlayer.isClosingFeed
        ) return
        (openingContent ?: feedPlayer.getContentPlayer(openingPosition))?.allowVideoRevealAfterOpeningAnimation()
        feedPlayer.downloadPoster(feedPlayer.currentPosition - 1)
        feedPlayer.downloadPoster(feedPlayer.currentPosition + 1)
        // Posted so that prefetch and the wider offscreen limit come after the reveal. The
        // generation is checked again because a close can happen before this runs.
        feedPlayer.post {
            if (!feedPlayer.isOpeningGenerationCurrent(animationCloseToken)) return@post
            feedPlayer.prefetchAdjacent(feedPlayer.currentPosition)
            feedPlayer.viewPager.offscreenPageLimit = 2
        }
        feedPlayer.addBackCallback()
        feedPlayer.triggerListener?.notifyIsLoaded()
        // The metric is the milliseconds elapsed since the payload's playerStartTime.
        feedPlayer.sendMetric(JOINTrackingEvent.EVENT_WATCH_METRIC_PLAYER_OPENING,System.currentTimeMillis() - (feedPlayer.widgetPayload?.playerStartTime ?: 0L))
    }
}
