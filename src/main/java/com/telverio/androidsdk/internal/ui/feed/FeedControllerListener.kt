/*
 * Callbacks through which feed content reports navigation, playback, chapter progress, commerce
 * actions and analytics to its host, and saves or reads per-story playback state.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason

internal interface FeedControllerListener {
    /**
     * Without arguments this is a manual dismissal with reason INTERACTION_REDIRECT.
     */
    fun closeFeed(
        state: OnDismissState = OnDismissState.OnDismissManual,
        reason: StoryOrChapterExitReason = StoryOrChapterExitReason.INTERACTION_REDIRECT
    )
    fun playerIsReady()
    /**
     * The reason defaults to AUTO_ADVANCE, while the dismiss state must always be given.
     */
    fun nextItem(
        state: OnDismissState,
        reason: StoryOrChapterExitReason = StoryOrChapterExitReason.AUTO_ADVANCE
    )
    fun previousItem()
    fun onContentLinkClick(href: String): Boolean
    fun contentViewed()
    fun contentError(errorMessage: String)
    fun videoStarted()
    fun chapterChanged(chapterIndex: Int)
    fun chapterProgress(progress: Double, totalProgress: Double)
    fun sendAnalyticsEvent(
        eventName: JOINTrackingEvent,
        payload: Map<String, Any> = emptyMap()
    )
    fun sendMetric(metricName: JOINTrackingEvent, value: Long)
    fun lockSwipe(lock: Boolean)
    /**
     * The outcome arrives through onResult rather than as a return value.
     */
    fun addToCart(offerId: String, onResult: (Boolean) -> Unit)
    fun seeToCart()
    fun shoppingRedirect(offerId: String)
    fun savePlaybackState(
        storyId: String,
        chapterIndex: Int,
        positionMs: Long
    )

    /**
     * Nullable, so callers must handle a story without saved state.
     */
    fun getPlaybackState(storyId: String): StoryPlaybackState?

}
