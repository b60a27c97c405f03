/*
 * Checks the card widget's two layouts against the shared trigger test server. With its default
 * configuration, it lays out "grid-3" in two columns that take their size from the widget's 300 px
 * width. Given a CardListConfiguration before init, it shows "list-2" in one horizontal row whose
 * cards take their size from the widget's 320 px height. In both layouts, the recorder must hold
 * exactly one success call with the story count. Only the grid test also attaches the analytics
 * listener and taps a card.
 */
package com.telverio.androidsdk.ui

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.telverio.androidsdk.CardListConfiguration
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTriggerViewTest {

    // The pool outlives a test, but Robolectric ends the players' playback threads with it.
    @After
    fun tearDown() = ExoPlayerPool.clear()

    @Test
    fun gridShowsCardsInColumnsAndATapOpensThePlayer() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        // A 300 px width split over the two spans gives each column 150 px; the card height
        // asserted below is derived from that.
        val widget = activity.inflateWidget(::CardTriggerView, width = 300, height = 1000)
        widget.joinListener = recorder
        widget.joinAnalyticsListener = recorder
        widget.init = JOINStoriesInit("grid-3")

        waitUntil { widget.childCount == 3 }
        assertEquals(listOf("success:3"), recorder.calls)
        // The grid test relies on the default configuration producing a GridLayoutManager with
        // exactly two spans.
        assertEquals(2, (widget.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Story 1", "Story 2", "Story 3"), labelsOf(widget))
        // Default ratio 0.5625 (9:16): a 150 px column gives a 266 px card.
        assertEquals(266, widget.getChildAt(0).height)
        waitUntil { recorder.widgetEvents.any { it["event_type"] == "widget-displayed" } }
        assertEquals("grid-card", recorder.widgetEvents.last()["widget_type"])

        widget.getChildAt(2).performClick()
        val player = widget.player!!
        // Index 2 matches the third child, the one tapped above, so the player must end on this
        // id.
        val tapped = (widget.adapter as CardTriggerView.CardTargetAdapter).items[2].coverStory.id
        waitUntil { player.isVisible && player.storyIdAt(player.viewPager.currentItem) == tapped }
    }

    @Test
    fun listShowsCardsInOneRowSizedFromItsHeight() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        val widget = activity.inflateWidget(::CardTriggerView, height = 320)
        // This is set before init, so the list layout is in place when the stories arrive.
        widget.cardConfiguration = CardListConfiguration()
        widget.joinListener = recorder
        widget.init = JOINStoriesInit("list-2")

        waitUntil { widget.childCount == 2 }
        assertEquals(listOf("success:2"), recorder.calls)
        assertEquals(LinearLayoutManager.HORIZONTAL, (widget.layoutManager as LinearLayoutManager).orientation)
        // The same 0.5625 ratio applied to the 320 px height gives 320 × 0.5625 = 180 px for each
        // card's width.
        assertEquals(180, widget.getChildAt(0).width)
    }
}
