/*
 * Drives the bubble widget the way an app does: it is inflated in the trigger tests' host
 * activity, given one recorder as both listeners, and then given the "bubbles-3" alias. The test
 * checks that three labelled bubbles appear, that exactly one success call reports three stories,
 * and that the load and display analytics events arrive. It then checks that tapping the second
 * bubble opens the player on that bubble's story, and that after dismissal only that story is
 * marked read.
 */
package com.telverio.androidsdk.ui

import androidx.core.view.isVisible
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BubbleTriggerViewTest {

    // The pool outlives a test, but Robolectric ends the players' playback threads with it.
    @After
    fun tearDown() = ExoPlayerPool.clear()

    @Test
    fun showsTheAliasStoriesAndATapOpensTheHorizontalPlayerAtThatStory() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        val widget = activity.inflateWidget(::BubbleTriggerView)
        widget.joinListener = recorder
        widget.joinAnalyticsListener = recorder
        widget.init = JOINStoriesInit("bubbles-3")

        // The fetch is asynchronous, so the test polls until one child exists for each story
        // before reading the recorder.
        waitUntil { widget.childCount == 3 }
        assertEquals(listOf("success:3"), recorder.calls)
        assertEquals(listOf("Story 1", "Story 2", "Story 3"), labelsOf(widget))
        waitUntil { recorder.widgetEventTypes().containsAll(listOf("widget-data-loaded", "widget-displayed")) }
        assertEquals("list-bubble", recorder.widgetEvents.last()["widget_type"])

        // The adapter's items are in child order, so items[1] is the story behind the child tapped
        // on the next line.
        val adapter = widget.adapter as BubbleTriggerView.BubbleTargetAdapter
        widget.getChildAt(1).performClick()
        // The test expects the tap to have given the widget a player, and the !! fails it at once
        // if not.
        val player = widget.player!!
        // The player pages asynchronously, so this waits until it is both visible and on the
        // tapped story.
        waitUntil { player.isVisible && player.storyIdAt(player.viewPager.currentItem) == adapter.items[1].coverStory.id }

        widget.dismissPlayer()
        waitUntil { "dismissed" in recorder.calls && !player.isVisible }
        // The widget-opened horizontal player reports the story's view and its own close.
        waitUntil { recorder.widgetEventTypes().containsAll(listOf("story-view", "widget-player-close")) }
        // The read flag is set after the player closes, so this waits for it; the next assertion
        // then checks that no other bubble was marked.
        waitUntil { adapter.items[1].isRead }
        assertEquals(listOf("bubbles-3-s2"), adapter.items.filter { it.isRead }.map { it.coverStory.analyticsId })
    }
}
