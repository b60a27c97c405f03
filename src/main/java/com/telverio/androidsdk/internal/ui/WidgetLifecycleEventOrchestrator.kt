/*
 * Delivers widget lifecycle analytics events strictly in the fixed order of orderedEvents, one at
 * a time. request marks an event as wanted, and drain sends the event at nextIndex only when it
 * has been requested and no send is in flight. onSent advances nextIndex and drains again. All
 * state is guarded by lock, and sendEvent is called outside it.
 */
package com.telverio.androidsdk.internal.ui

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent

/**
 * Serializes widget lifecycle delivery. Analytics requests can be created from asynchronous view
 * callbacks, but a request only becomes eligible once its predecessor finished its tracking call.
 */
internal class WidgetLifecycleEventOrchestrator(
    private val hasSentInitialized: (String) -> Boolean,
    private val sendEvent: (JOINTrackingEvent, () -> Unit) -> Unit
) {
    private val lock = Any()
    private var key = ""
    private var sending = false
    private var generation = 0
    /**
     * Order of delivery. An event is sent only after every earlier one has been sent. For example,
     * requesting DISPLAYED first waits until INITIALIZED and DATA_LOADED are both requested and
     * sent.
     */
    private val orderedEvents = listOf(
        JOINTrackingEvent.EVENT_WIDGET_INITIALIZED,
        JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED,
        JOINTrackingEvent.EVENT_WIDGET_DISPLAYED,
        JOINTrackingEvent.EVENT_WIDGET_THUMBNAIL_READY,
        JOINTrackingEvent.EVENT_WIDGET_VIEW_50,
        JOINTrackingEvent.EVENT_WIDGET_VIEW_75,
        JOINTrackingEvent.EVENT_WIDGET_VIEW_100
    )
    private val indexByEvent = orderedEvents.withIndex().associate { (index, event) -> event to index }
    private var requested = BooleanArray(orderedEvents.size)
    private var nextIndex = 0

    fun updateKey(newKey: String) {
        synchronized(lock) {
            if (key != newKey) {
                key = newKey
                resetLocked()
            }
        }
    }

    fun resetForNewSession() {
        synchronized(lock) { resetLocked() }
    }

    fun request(event: JOINTrackingEvent) {
        val eventIndex = indexByEvent[event] ?: return
        synchronized(lock) {
            // Events already passed, or already pending, are ignored, so duplicate requests never
            // send twice.
            if (eventIndex < nextIndex || requested[eventIndex]) return
            requested[eventIndex] = true
        }
        drain()
    }

    private fun resetLocked() {
        requested = BooleanArray(orderedEvents.size)
        sending = false
        // Bumping generation makes completions of sends from before the reset be ignored. Clearing
        // sending lets the new session send at once.
        generation += 1
        refreshInitializedLocked()
    }

    private fun refreshInitializedLocked() {
        // Skips INITIALIZED when it was already sent for this key.
        nextIndex = if (hasSentInitialized(key)) 1 else 0
    }

    private fun drain() {
        var sendGeneration = 0
        val event = synchronized(lock) {
            if (sending || nextIndex >= orderedEvents.size || !requested[nextIndex]) return
            sending = true
            sendGeneration = generation
            orderedEvents[nextIndex]
        }
        sendEvent(event) { onSent(sendGeneration) }
    }

    private fun onSent(sendGeneration: Int) {
        synchronized(lock) {
            // A completion from before the last reset belongs to an earlier session.
            if (sendGeneration != generation) return
            if (nextIndex < requested.size) {
                requested[nextIndex] = false
            }
            sending = false
            nextIndex += 1
        }
        drain()
    }
}
