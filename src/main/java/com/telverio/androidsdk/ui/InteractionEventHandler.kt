/*
 * Wraps one VerticalPlayerAnalyticsTracker, fixed at construction, as a plain (story, event, data)
 * function value, so each call is routed to that same tracker.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.ui.verticalplayer.analytics.VerticalPlayerAnalyticsTracker
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

/** Forwards an interaction event to the analytics tracker. */
internal class InteractionEventHandler(
    private val tracker: VerticalPlayerAnalyticsTracker
) : (VerticalPlayerStory, JOINTrackingEvent, Map<String, Any>) -> Unit {
    override operator fun invoke(
        story: VerticalPlayerStory,
        event: JOINTrackingEvent,
        data: Map<String, Any>
    ) {
        // The data map's values are typed non-null, so no null filtering happens here, unlike in
        // the widget lifecycle path.
        tracker.onInteractionEvent(story, event, data)
    }
}
