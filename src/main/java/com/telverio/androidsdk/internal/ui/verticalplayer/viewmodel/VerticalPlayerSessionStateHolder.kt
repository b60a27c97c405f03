/*
 * Holds the state of one vertical player session and the one-shot flags tied to it. A start
 * request is queued first. It is later taken, with any remembered embedded resume position
 * applied, and then either reuses the current session or starts a new one. Starting or resetting a
 * session stamps or clears the start time, clears the opening and video-played flags, and resets
 * the buffering counter and listener guards. Buffering is counted per story as entries into the
 * buffering state, and the count is handed back when the story changes or on an explicit flush.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.ui.player.session.EmbeddedResumeTarget
import com.telverio.androidsdk.internal.ui.player.session.EmbeddedResumeTargetStore
import com.telverio.androidsdk.internal.ui.player.session.PlayerOpeningGuards
import com.telverio.androidsdk.internal.ui.player.session.PlayerSessionKey
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal class VerticalPlayerSessionStateHolder(
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val resumeTargetStore: EmbeddedResumeTargetStore = EmbeddedResumeTargetStore(),
) {
    // Every change assigns a new copy built from the previous value, and all the read-only getters
    // below read from it.
    var state = VerticalPlayerSessionState()
        private set

    private val openingGuards = PlayerOpeningGuards()

    // Both flags are set by the first matching maybeConsume call and cleared only by
    // startNewSession or resetSession.
    private var openingMetricSent = false
    private var videoPlayedMetricSent = false

    // The story whose buffering entries are being counted; null means there is nothing to flush.
    private var bufferMetricStory: VerticalPlayerStory? = null
    private var bufferCount = 0
    private var wasBuffering = false

    val currentHostMode: VerticalPlayerHostMode
        get() = state.hostMode

    val currentPresentationMode: VerticalPlayerPresentationMode
        get() = state.presentationMode

    val currentAlias: String?
        get() = state.alias

    val currentSessionKey: PlayerSessionKey?
        get() = state.sessionKey

    val playerStartTime: Long
        get() = state.playerStartTime

    val firstReadyDelivered: Boolean
        get() = state.firstReadyDelivered

    val pendingStartRequest: VerticalPlayerStartRequest?
        get() = state.pendingStartRequest

    fun enqueueStart(request: VerticalPlayerStartRequest) {
        // Copies the map and list so that later changes to the caller's collections cannot alter
        // the queued request.
        val stableRequest =
            request.copy(
                customParameters = request.customParameters.toMap(),
                widgetStoryOrder = request.widgetStoryOrder?.toList(),
            )
        // The host mode changes right away, so currentHostMode and rememberEmbeddedResumeTarget
        // see the incoming host before the request is taken.
        state =
            state.copy(
                hostMode = stableRequest.hostMode,
                pendingStartRequest = stableRequest,
            )
    }

    // Returns true only when a request is already pending and its session key differs; with
    // nothing pending, the request is not queued at all.
    fun replacePendingStartIfSessionChanged(request: VerticalPlayerStartRequest): Boolean {
        val pending = state.pendingStartRequest ?: return false
        if (pending.sessionKey == request.sessionKey) {
            return false
        }
        enqueueStart(request)
        return true
    }

    fun takePendingStartRequest(): VerticalPlayerStartRequest? {
        val request = state.pendingStartRequest ?: return null
        state = state.copy(pendingStartRequest = null)
        // The resume target is looked up at take time, so positions remembered while the request
        // waited are still applied.
        return request.withEmbeddedResumeTarget()
    }

    fun clearPendingStartRequest() {
        state = state.copy(pendingStartRequest = null)
    }

    // Only the two modes change; alias, key, start time, metric flags and buffer counts all carry
    // over.
    fun reuseSession(request: VerticalPlayerStartRequest) {
        state =
            state.copy(
                hostMode = request.hostMode,
                presentationMode = request.presentationMode,
            )
    }

    // Both the key and the story order must be equal, and a null story order matches only null.
    fun canReuse(request: VerticalPlayerStartRequest): Boolean =
        state.sessionKey == request.sessionKey &&
            state.widgetStoryOrder == request.widgetStoryOrder

    fun startNewSession(request: VerticalPlayerStartRequest) {
        // Fields not passed here fall back to the constructor defaults, which discards
        // firstReadyDelivered and any pending request held in the old state.
        state =
            VerticalPlayerSessionState(
                hostMode = request.hostMode,
                presentationMode = request.presentationMode,
                alias = request.alias,
                sessionKey = request.sessionKey,
                widgetStoryOrder = request.widgetStoryOrder?.toList(),
                playerStartTime = nowProvider(),
            )

        openingMetricSent = false
        videoPlayedMetricSent = false
        resetBufferMetric()
        resetListenerGuards()
    }

    fun resetSession() {
        // Keeps only the host and presentation modes; the key, alias and start time go back to
        // their defaults.
        state = VerticalPlayerSessionState(
            hostMode = state.hostMode,
            presentationMode = state.presentationMode,
        )

        openingMetricSent = false
        videoPlayedMetricSent = false
        resetBufferMetric()
        resetListenerGuards()
    }

    fun resetListenerGuards() {
        openingGuards.reset()
    }

    fun markPlayerLoadedDelivered(): Boolean = openingGuards.markPlayerLoaded()

    fun markFetchOutcomeDelivered(): Boolean = openingGuards.markFetchOutcome()

    fun markDismissDelivered(): Boolean = openingGuards.markDismiss()

    fun markFirstReadyDelivered() {
        state = state.copy(firstReadyDelivered = true)
    }

    // Yields true once per session and false afterwards, until startNewSession or resetSession
    // runs.
    fun maybeConsumeOpeningMetric(): Boolean {
        if (openingMetricSent) return false
        openingMetricSent = true
        return true
    }

    fun maybeConsumeVideoPlayedMetric(): Boolean {
        if (videoPlayedMetricSent) return false
        videoPlayedMetricSent = true
        return true
    }

    fun elapsedSincePlayerStart(widgetPayload: WidgetAnalyticsPayload?): Long {
        // Prefer the widget's own start time when it carries a positive value.
        val start =
            widgetPayload?.playerStartTime?.takeIf { it > 0L } ?: state.playerStartTime
        // A payload start of 0 or null falls back to the session start, and a start time later
        // than now yields 0 instead of a negative value.
        return (nowProvider() - start).coerceAtLeast(0L)
    }

    fun rememberEmbeddedResumeTarget(story: VerticalPlayerStory, index: Int) {
        // Only the embedded host with a known session key records a position; any other call does
        // nothing.
        if (state.hostMode != VerticalPlayerHostMode.EMBEDDED) return
        val sessionKey = state.sessionKey ?: return
        resumeTargetStore.remember(
            sessionKey = sessionKey,
            storyId = story.id,
            index = index,
        )
    }

    fun trackBufferingMetric(
        story: VerticalPlayerStory,
        playback: VerticalPlayerPlaybackState,
    ): VerticalPlayerBufferingMetric? {
        // Switching to another story emits the metric collected for the previous one.
        val flushed =
            if (bufferMetricStory?.id != story.id) {
                flushBufferingMetric()
            } else {
                null
            }
        if (bufferMetricStory?.id != story.id) {
            bufferMetricStory = story
            bufferCount = 0
            wasBuffering = false
        }

        // Counts transitions into buffering, not each update received while buffering.
        if (playback.isBuffering && !wasBuffering) {
            bufferCount += 1
        }
        wasBuffering = playback.isBuffering
        return flushed
    }

    fun flushBufferingMetric(): VerticalPlayerBufferingMetric? {
        val story = bufferMetricStory ?: return null
        val metric =
            VerticalPlayerBufferingMetric(
                story = story,
                count = bufferCount.toLong(),
            )
        // After a flush, the next tracking call starts a fresh count for whatever story it
        // receives.
        resetBufferMetric()
        return metric
    }

    private fun resetBufferMetric() {
        bufferMetricStory = null
        bufferCount = 0
        wasBuffering = false
    }

    private fun VerticalPlayerStartRequest.withEmbeddedResumeTarget(): VerticalPlayerStartRequest {
        // Non-embedded requests, and sessions with nothing stored, pass through unchanged.
        if (hostMode != VerticalPlayerHostMode.EMBEDDED) return this

        val target = resumeTargetStore.get(sessionKey) ?: return this
        return copy(
            startIndex = target.index,
            startStoryId = target.storyId,
        )
    }
}
