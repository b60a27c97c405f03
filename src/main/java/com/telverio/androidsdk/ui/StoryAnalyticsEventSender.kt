/*
 * Turns the player view's sendStoryAnalyticsEvent method into a plain (event, payload) function
 * value, so code holding only the callback type can send events.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEventPayload

/** Forwards story analytics events to [playerView] via
 * `sendStoryAnalyticsEvent`. */
internal class StoryAnalyticsEventSender(
    private val playerView: JOINVerticalPlayerView
) : (JOINTrackingEvent, StoryEventPayload) -> Unit {
    override operator fun invoke(event: JOINTrackingEvent, payload: StoryEventPayload) {
        // Keeps a strong reference to the view, so the view stays reachable for as long as this
        // callback is held.
        playerView.sendStoryAnalyticsEvent(event, payload)
    }
}
