package com.telverio.androidsdk.internal.ui.verticalplayer.analytics

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

/**
 * Turns what happens in the vertical player into story events for [sink]. One story is viewed at
 * a time, so a single start time is kept: it starts on view and the exit reports the time since.
 */
internal class VerticalPlayerAnalyticsTracker(
    private val sink: (JOINTrackingEvent, StoryEventPayload) -> Unit,
) {
    private var viewedStory: VerticalPlayerStory? = null
    private var startViewingTime = 0L

    /** A settled page: the swipe that led to it (if any), then the view of its story. */
    fun onStoryView(story: VerticalPlayerStory, swipedForward: Boolean?) {
        val previous = viewedStory
        // Settling again on the story already viewed is not a new view.
        if (previous?.id == story.id) return
        if (previous != null && swipedForward != null) {
            send(
                previous,
                if (swipedForward) JOINTrackingEvent.EVENT_STORY_SWIPE_NEXT else JOINTrackingEvent.EVENT_STORY_SWIPE_PREVIOUS,
            )
            onStoryExit(
                if (swipedForward) StoryOrChapterExitReason.SWIPE_NEXT else StoryOrChapterExitReason.SWIPE_PREVIOUS,
            )
        }
        viewedStory = story
        startViewingTime = System.currentTimeMillis()
        send(story, JOINTrackingEvent.EVENT_STORY_VIEW)
    }

    /** Ends the viewed story; a second call without a new view sends nothing. */
    fun onStoryExit(reason: StoryOrChapterExitReason) {
        val story = viewedStory ?: return
        send(story, JOINTrackingEvent.EVENT_STORY_EXIT, mapOf("story_exit_reason" to reason.reason))
        viewedStory = null
        startViewingTime = 0L
    }

    fun onUserTogglePlayPause(story: VerticalPlayerStory, playing: Boolean) {
        send(story, if (playing) JOINTrackingEvent.EVENT_STORY_UNPAUSE else JOINTrackingEvent.EVENT_STORY_PAUSE)
    }

    fun onInteractionEvent(story: VerticalPlayerStory, event: JOINTrackingEvent, data: Map<String, Any>) {
        send(story, event, data)
    }

    /** The player keeps the poster and retries; the failure is only reported. */
    fun onPlaybackError(story: VerticalPlayerStory, code: Int, message: String?) {
        send(
            story,
            JOINTrackingEvent.EVENT_STORY_ERROR,
            mapOf("story_error_code" to code, "story_error_message" to message.orEmpty()),
        )
    }

    private fun send(story: VerticalPlayerStory, event: JOINTrackingEvent, data: Map<String, Any> = emptyMap()) {
        sink(
            event,
            StoryEventPayload(
                id = story.id,
                currentPosition = story.position,
                startViewingTime = if (viewedStory?.id == story.id) startViewingTime else 0L,
                payload = data,
            ),
        )
    }
}
