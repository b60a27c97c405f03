/*
 * Checks, without an Android runtime, the rules of the vertical player's session state holder and
 * page settling. One holder per test records per-session guards and an embedded resume target, and
 * takePendingStartRequest returns the queued start request, changed only when an embedded host had
 * a target remembered. A pure duration function is checked with worked distances. request() and
 * story() build minimal fixtures that differ only in host mode or id.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer

import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerAuthor
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStats
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerFetchMode
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPageSettlePolicy
import com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel.VerticalPlayerSessionStateHolder
import com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel.VerticalPlayerStartRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules JOINVerticalPlayerView's opening, reopen and paging rest on. */
class VerticalPlayerRulesTest {

    @Test
    fun listenerGuardsDeliverOncePerSession() {
        // Each guard answers true once, then false, and each is independent: consuming the fetch
        // outcome leaves dismiss and the opening metric still armed.
        val holder = VerticalPlayerSessionStateHolder()
        holder.startNewSession(request(VerticalPlayerHostMode.STANDALONE))
        assertTrue(holder.markFetchOutcomeDelivered())
        assertFalse(holder.markFetchOutcomeDelivered())
        assertTrue(holder.markDismissDelivered())
        assertFalse(holder.markDismissDelivered())
        assertTrue(holder.maybeConsumeOpeningMetric())
        assertFalse(holder.maybeConsumeOpeningMetric())

        // A new session re-arms every guard.
        holder.startNewSession(request(VerticalPlayerHostMode.STANDALONE))
        assertTrue(holder.markFetchOutcomeDelivered())
        assertTrue(holder.markDismissDelivered())
        assertTrue(holder.maybeConsumeOpeningMetric())
    }

    @Test
    fun onlyAnEmbeddedReopenResumesWhereItLeft() {
        val embedded = VerticalPlayerSessionStateHolder()
        embedded.startNewSession(request(VerticalPlayerHostMode.EMBEDDED))
        // Story "s2" at index 1 is remembered; the start queued next asks for "s1" at 0.
        embedded.rememberEmbeddedResumeTarget(story("s2"), 1)
        embedded.enqueueStart(request(VerticalPlayerHostMode.EMBEDDED))
        // In embedded mode the queued request comes back pointing at the remembered story and
        // index, not the ones it was queued with.
        val reopened = embedded.takePendingStartRequest()!!
        assertEquals(1, reopened.startIndex)
        assertEquals("s2", reopened.startStoryId)

        // A trigger host records nothing and opens where it was asked to.
        val trigger = VerticalPlayerSessionStateHolder()
        trigger.startNewSession(request(VerticalPlayerHostMode.TRIGGER))
        trigger.rememberEmbeddedResumeTarget(story("s2"), 1)
        trigger.enqueueStart(request(VerticalPlayerHostMode.TRIGGER))
        // With a trigger host the remembered target has no effect, and the request comes back as
        // queued.
        val opened = trigger.takePendingStartRequest()!!
        assertEquals(0, opened.startIndex)
        assertEquals("s1", opened.startStoryId)
    }

    @Test
    fun pageSettleTimeFollowsTheDistanceLeft() {
        // The duration scales with the absolute distance over the page size: 800/800 gives 320,
        // and -400/800, half a page in the other direction, gives 160.
        assertEquals(320, VerticalPageSettlePolicy.durationMs(800, 800))
        assertEquals(160, VerticalPageSettlePolicy.durationMs(-400, 800))
        // Short remainders are raised to the floor; nothing to scroll or no page gives 0.
        assertEquals(80, VerticalPageSettlePolicy.durationMs(10, 800))
        assertEquals(0, VerticalPageSettlePolicy.durationMs(0, 800))
        assertEquals(0, VerticalPageSettlePolicy.durationMs(100, 0))
    }

    /**
     * Every field is fixed apart from the host mode, so each start request asks for "s1" at index
     * 0.
     */
    private fun request(hostMode: VerticalPlayerHostMode) = VerticalPlayerStartRequest(
        alias = "alias",
        startIndex = 0,
        startStoryId = "s1",
        maxStories = -1,
        hostMode = hostMode,
        presentationMode = VerticalPlayerPresentationMode.EMBEDDED_TAB,
        customParameters = emptyMap(),
        fetchMode = VerticalPlayerFetchMode.STANDALONE,
        requestContext = null,
        onFirstVideoReady = null,
    )

    /**
     * Only the id differs between stories; the rest is empty or zero.
     */
    private fun story(id: String) = VerticalPlayerStory(
        id = id, analyticsId = id, videoUrl = "", thumbnailUrl = "", posterUrl = "", title = "", label = "",
        hashtags = emptyList(), soundtrack = null, author = VerticalPlayerAuthor(id, "", "", false),
        stats = VerticalPlayerStats(0L, 0L, 0L), chapters = emptyList(), interactions = emptyList(),
        durationMs = 1_000L, clipStartMs = 0L, clipEndMs = null, hasSound = false, position = 0,
        lastPublishDate = 1L,
    )
}
