package com.telverio.androidsdk

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent

/**
 * The `JOINStoriesAnalyticsListener` interface provides callbacks for handling analytics
 * related to the Join Android SDK. Implement this interface to receive callbacks when certain events
 * such as triggers or player actions occur, and track them accordingly in your analytics service.
 */
interface JOINStoriesAnalyticsListener {

    /**
     * Called when a trigger analytics event occurs within the Join Android SDK.
     *
     * The `event` parameter indicates the type of trigger event, while the `data` parameter provides
     * additional information related to the event.
     *
     * @param event A `JOINStoriesTriggerEventType` value representing the type of trigger event that occurred.
     *
     * @param data A `JOINAnalyticsTrigger` object containing information related to the trigger event.
     */
    @Deprecated("Use joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>)")
    fun onTriggerAnalyticsCallback(event: JOINStoriesTriggerEventType, data: JOINAnalyticsTrigger)

    /**
     * Called when a player-related analytics event occurs.
     *
     * The `event` parameter indicates the type of player event that occurred, and the `data` parameter
     * contains additional information related to the event.
     *
     * @param event A `JOINStoriesPlayerEventType` enum value representing the specific player event that happened.
     *
     * @param data A `JOINAnalyticsPlayer` object containing details about the player event.
     */
    @Deprecated("Use joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>)")
    fun onPlayerAnalyticsCallback(event: JOINStoriesPlayerEventType, data: JOINAnalyticsPlayer)

    /**
     * Called when a standardized tracking event occurs.
     *
     * The [JOINTrackingEvent] enum identifies the event type, and the [payload]
     * map contains event-specific fields.
     *
     * @param event The tracking event that fired.
     * @param payload Event-specific key-value data.
     */
    fun joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>)
}
