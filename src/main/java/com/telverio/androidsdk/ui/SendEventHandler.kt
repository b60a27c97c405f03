/*
 * Reports a tracking event built from a data map to the trigger view's analytics listener, then
 * runs the optional onSent callback.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.withoutNulls
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent

internal class SendEventHandler(
        private val onSent: (() -> Unit)?,
        private val triggerView: BaseTriggerView
) : (kotlin.collections.Map<kotlin.String, kotlin.Any?>) -> Unit {
    override fun invoke(data: Map<String, Any?>) {
        // A missing event_type is looked up as the string "null"; no match or no listener skips
        // the report.
        JOINTrackingEvent.fromString(data["event_type"].toString())?.let {
            triggerView.joinAnalyticsListener?.joinStoriesAnalyticsCallback(it, data.withoutNulls())
        }
        // Runs even when no event was reported.
        onSent?.invoke()
    }
}
