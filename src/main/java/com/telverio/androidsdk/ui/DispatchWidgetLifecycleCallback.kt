package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.withoutNulls
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent

/** Dispatches a widget lifecycle event to the `JOINStoriesAnalyticsListener`
 * of [view] when its `event_type` maps to a [JOINTrackingEvent], then calls
 * [onSent]. */
internal class DispatchWidgetLifecycleCallback(
    private val onSent: () -> Unit,
    private val view: JOINVerticalPlayerView
) : (Map<String, Any?>) -> Unit {
    override operator fun invoke(data: Map<String, Any?>) {
        // A missing or null event_type becomes the string "null" here, not a null reference.
        val wireType = data["event_type"].toString()
        val event = JOINTrackingEvent.fromString(wireType)
        if (event != null) {
            view.joinAnalyticsListener?.joinStoriesAnalyticsCallback(event, data.withoutNulls())
        }
        // Runs whether or not the event mapped or a listener was set.
        onSent()
    }
}
