package com.telverio.androidsdk.ui

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.telverio.androidsdk.BubbleConfiguration
import com.telverio.androidsdk.CardListConfiguration
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.ui.WidgetLifecycleEventOrchestrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TriggerRulesTest {

    // The pool outlives a test, but Robolectric ends the players' playback threads with it.
    @After
    fun tearDown() = ExoPlayerPool.clear()

    @Test
    fun aStoryReadWhileReorderingMovesLastAndKeepsTheOthersByPosition() {
        val activity = TriggerTestServer.hostActivity()
        val widget = activity.inflateWidget(::BubbleTriggerView)
        widget.bubbleConfiguration = BubbleConfiguration(reorderedReadStories = true)
        widget.init = JOINStoriesInit("history-3")
        waitUntil { widget.childCount == 3 }

        val adapter = widget.adapter as BubbleTriggerView.BubbleTargetAdapter
        val (first, second, third) = adapter.items.map { it.coverStory.id }
        widget.contentViewed(first, 0)

        assertEquals(listOf(second, third, first), adapter.items.map { it.coverStory.id })
        assertEquals(listOf(second, third, first), widget.widgetPlayerStoryOrder())
    }

    @Test
    fun emptyAndUnknownAliasesReportEmptyAndErrorAndStayHidden() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        val empty = BubbleTriggerView(activity, Robolectric.buildAttributeSet().build())
        val unknown = CardTriggerView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(FrameLayout(activity).apply { addView(empty); addView(unknown) })
        empty.joinListener = recorder
        unknown.joinListener = recorder
        empty.init = JOINStoriesInit("empty")
        unknown.init = JOINStoriesInit("no-such-alias")

        waitUntil { recorder.calls.size == 2 }
        assertEquals(setOf("empty", "error"), recorder.calls.toSet())
        assertFalse(empty.isVisible)
        assertFalse(unknown.isVisible)
    }

    @Test
    fun theFirstCardSendsVisible50ButNot75WhenSixtyPercentIsOnScreen() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        val widget = CardTriggerView(activity, Robolectric.buildAttributeSet().build())
        // A 120 px tall frame clips the 200 px tall list, so 60% of the first card shows. The
        // margins keep the widget off the screen's edges, which count as off screen.
        val frame = FrameLayout(activity).apply { addView(widget, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200)) }
        activity.setContentView(FrameLayout(activity).apply {
            addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120).apply { setMargins(10, 10, 10, 0) })
        })
        widget.cardConfiguration = CardListConfiguration()
        widget.joinAnalyticsListener = recorder
        widget.init = JOINStoriesInit("visible-2")

        waitUntil { JOINStoriesTriggerEventType.ComponentVisible50 in recorder.triggerEvents }
        // Both thresholds are checked in the same pass; give a wrong 75 time to arrive.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertFalse(JOINStoriesTriggerEventType.ComponentVisible75 in recorder.triggerEvents)
    }

    @Test
    fun aTapOnAWidgetWhosePlayerTypeIsVerticalOpensTheVerticalPlayer() {
        val activity = TriggerTestServer.hostActivity()
        val widget = activity.inflateWidget(::BubbleTriggerView)
        widget.init = JOINStoriesInit("vertical-2")
        waitUntil { widget.childCount == 2 }

        widget.getChildAt(0).performClick()

        waitUntil { activity.findViewById<JOINVerticalPlayerView>(R.id.join_vertical_player_view)?.isVisible == true }
        assertTrue(widget.player?.isVisible != true)
    }

    @Test
    fun aSendThatEndsAfterANewSessionStartedLeavesTheNewSessionsOrder() {
        val sent = mutableListOf<JOINTrackingEvent>()
        val completions = mutableListOf<() -> Unit>()
        val orchestrator = WidgetLifecycleEventOrchestrator({ false }) { event, onSent -> sent += event; completions += onSent }
        orchestrator.request(JOINTrackingEvent.EVENT_WIDGET_INITIALIZED)
        orchestrator.resetForNewSession()
        orchestrator.request(JOINTrackingEvent.EVENT_WIDGET_INITIALIZED)

        // The first session's send comes back late; the new session's initialized is still out.
        completions[0]()
        orchestrator.request(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED)
        assertEquals(listOf(JOINTrackingEvent.EVENT_WIDGET_INITIALIZED, JOINTrackingEvent.EVENT_WIDGET_INITIALIZED), sent)
        completions[1]()
        assertEquals(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED, sent.last())
    }
}
