/*
 * A callback object that turns each progress-bar event into a feed analytics report. It builds a
 * FeedAnalyticsValue from the story's analytics id, its chapter and interaction counts, its label
 * and this chapter index, then sends it through the view model's sendFeedEvent. The callback
 * passed to sendFeedEvent forwards the event to the player's analytics listener, if one is set.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.ui.feed.model.FeedAnalyticsValue
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

/**
 * Invoked by the progress bar with an event and the CTA text and link; each call reports
 * one feed analytics event for this story.
 */
internal class ProgressBarEventHandler(private val story: FeedValue, private val index: Int, private val contentPlayer: ContentPlayer): (JOINTrackingEvent, String?, String?) ->Unit {

    override fun invoke(eventName: JOINTrackingEvent, ctaText: String?, ctaUrl: String?) {
        val value = FeedAnalyticsValue(
            id = story.analyticsId,
            chapterCount = story.chapters.size,
            interactionCount = story.interactions.size,
            title = story.label,
            chapterIndex = index,
            ctaUrl = ctaUrl ?:"" )

        // The code shown does not decide when this block runs; that is up to sendFeedEvent.
        contentPlayer.viewModel.sendFeedEvent(eventName, value) { analyticsPlayer ->
            contentPlayer.joinAnalyticsListener?.let { analyticsListener ->
                val eventType =
                    contentPlayer.getEventType(eventName)
                // The event type is stored on the analytics player before forwarding, so the
                // object the listener receives carries the same type as the first argument.
                analyticsPlayer.eventType = eventType
                analyticsListener.onPlayerAnalyticsCallback(
                    eventType,
                    analyticsPlayer
                )
            }
        }
    }
}
