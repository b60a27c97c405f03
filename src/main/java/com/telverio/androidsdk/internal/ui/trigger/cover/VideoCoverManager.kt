package com.telverio.androidsdk.internal.ui.trigger.cover

import android.view.View
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages the number of simultaneously playing video covers per widget.
 * Ensures that no more than MAX_ACTIVE_VIDEOS players are playing
 * across all cards from the same widget.
 * This is a shared singleton.
 */
object VideoCoverManager {

    const val MAX_ACTIVE_VIDEOS = 3

    // Views currently playing video covers, per widget
    private val activeVideoViewsByWidget = ConcurrentHashMap<String, MutableSet<View>>()

    /**
     * Called when a video cover wants to start playback.
     * @return true if the player should start playing, false if it has reached the limit
     */
    fun requestVideoStart(view: View, widgetId: String): Boolean {
        // Each widget gets its own set on first request, so limits never spill across widgets.
        val activeViews =
            activeVideoViewsByWidget.getOrPut(widgetId) { mutableSetOf() }

        // Already tracked (guard against double-tracking)
        if (activeViews.contains(view)) return true

        // Counts distinct views. A fourth view for the same widget is refused until one is
        // released.
        if (activeViews.size >= MAX_ACTIVE_VIDEOS) return false

        activeViews.add(view)
        return true
    }

    /**
     * Called when the video cover stops playback.
     */
    fun releaseVideo(view: View, widgetId: String) {
        // Releasing an unknown view or widget does nothing.
        val activeViews = activeVideoViewsByWidget[widgetId]
        activeViews?.remove(view)
        // Empty sets are dropped so idle widgets leave no entry. The next request recreates the
        // set.
        if (activeViews != null && activeViews.isEmpty()) {
            activeVideoViewsByWidget.remove(widgetId)
        }
    }

    /** Currently active video count for a widget. */
    fun getActiveVideoCount(widgetId: String): Int = activeVideoViewsByWidget[widgetId]?.size ?: 0

    /** Snapshot of active views for a widget. */
    fun getActiveViews(widgetId: String): Set<View> = activeVideoViewsByWidget[widgetId]?.toSet() ?: emptySet()

    /**
     * Stops tracking all video covers of a widget.
     */
    fun clearWidget(widgetId: String) {
        // Later releases for this widget then do nothing.
        activeVideoViewsByWidget.remove(widgetId)
    }

    /** Drop all tracked video bookkeeping. */
    fun clear() {
        activeVideoViewsByWidget.clear()
    }
}
