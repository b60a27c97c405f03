/*
 * Drives the public JOINStories entry points under Robolectric and checks what reaches the shared
 * TriggerTestServer.server. Analytics posts to /meas/ are taken off the server's request queue,
 * parsed into flat string maps and collected in posted by awaitEvents, which keeps flushing the
 * view model's batch until a test's predicate finds its events. One test swaps in a dispatcher
 * that answers one team with 404 and records its x-api-key header, and restores the old dispatcher
 * in finally. Listener results come through a TriggerRecorder on a BubbleTriggerView inflated into
 * an activity.
 */
package com.telverio.androidsdk

import androidx.activity.ComponentActivity
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import com.telverio.androidsdk.ui.BubbleTriggerView
import com.telverio.androidsdk.ui.TriggerRecorder
import com.telverio.androidsdk.ui.TriggerTestServer
import com.telverio.androidsdk.ui.inflateWidget
import com.telverio.androidsdk.ui.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The public API as a host app calls it, against the suite's one MockWebServer (JOINGraph reads
 * telverio.api.url once): what reaches the analytics API, and what the host's listeners hear.
 */
@RunWith(RobolectricTestRunner::class)
class JOINStoriesApiTest {
    /**
     * Shared across the suite, so its queue can hold posts from other tests; every predicate here
     * filters by owner, name or type rather than counting all posts.
     */
    private val server = TriggerTestServer.server
    /**
     * Every event parsed so far in this test, kept across polls because the server hands out each
     * request only once; a value is a primitive's content, or null for JSON null, objects and
     * arrays.
     */
    private val posted = CopyOnWriteArrayList<Map<String, String?>>()

    /**
     * Pooled players would otherwise carry over into the next test.
     */
    @After
    fun tearDown() = ExoPlayerPool.clear()

    @Test
    fun conversionWithASpaceIsRejectedAndAValidOneCarriesTheUserAndSegment() {
        // The team passed here is what the conversion must carry as event_owner below.
        JOINStories.init(RuntimeEnvironment.getApplication(), "team-api")
        JOINStories.setTrackingUserId("user-7")
        JOINStories.setSegmentationKey("seg-7")
        // Sent at once: the conversion is built only after both values (and init's reset of the
        // segmentation before them) are stored.
        assertThrows(IllegalArgumentException::class.java) { JOINStories.sendConversion("api-order", "add to cart") }
        // Differs from the rejected call only by the underscores, so it passes the check and is
        // posted.
        JOINStories.sendConversion("api-order", "add_to_cart")

        // Filtering by conversion name skips conversions other tests posted; takeIf returns null
        // while none has arrived, which keeps awaitEvents polling.
        val conversions = awaitEvents { events -> events.filter { it["conversion_name"] == "api-order" }.takeIf { it.isNotEmpty() } }
        // Mapping every match to its type before single() shows the rejected "add to cart" was
        // never posted, not just that one conversion arrived.
        assertEquals(listOf("add_to_cart"), conversions.map { it["conversion_type"] })
        val conversion = conversions.single()
        // The consent is expected as opt-in although this test never sets it.
        assertEquals(listOf("team-api", "user-7", "opt-in", "seg-7"),
            listOf(conversion["event_owner"], conversion["event_user_id"], conversion["event_user_consent"], conversion["event_segmentation_key"]))
    }

    @Test
    fun initWithApiKeySendsTheKeyAndATeamWithoutDataReachesOnTriggerFetchError() {
        // Kept so other teams' requests still get the suite's normal answers, and so finally can
        // restore it.
        val base = server.dispatcher
        val keys = CopyOnWriteArrayList<String?>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path.orEmpty().startsWith("/teams/team-none/")) {
                    keys += request.getHeader("x-api-key")
                    MockResponse().setResponseCode(404)
                } else base.dispatch(request)
        }
        try {
            JOINStories.initWithApiKey(RuntimeEnvironment.getApplication(), "team-none", "key-9")
            val recorder = TriggerRecorder()
            val widget = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().inflateWidget(::BubbleTriggerView)
            // The listener is set before init is assigned, so it is in place for whatever that
            // assignment starts.
            widget.joinListener = recorder
            widget.init = JOINStoriesInit("none-2")

            waitUntil { recorder.calls.isNotEmpty() }
            assertEquals(listOf("error"), recorder.calls)
            // Exactly one team-none request reached the server, and it carried key-9.
            assertEquals(listOf("key-9"), keys)
        } finally {
            // Restored even when an assertion fails, since the server outlives this test.
            server.dispatcher = base
        }
    }

    @Test
    fun applicationLifecycleSendsPageLoadedViewAndExit() {
        // A team used by no other test, so the owner filter below sees only this activity's page
        // events.
        JOINStories.init(RuntimeEnvironment.getApplication(), "team-pages")
        // Taking a fresh activity through setup, pause and stop is the host lifecycle expected to
        // yield loaded, view and exit.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().pause().stop()

        // The predicate waits for at least three, so a batch still in flight is not asserted on
        // early.
        val pages = awaitEvents { events ->
            events.filter { it["event_owner"] == "team-pages" && it["event_type"]!!.startsWith("page-") }.takeIf { it.size >= 3 }
        }
        // Batches flushed one after another may arrive in either order.
        assertEquals(listOf("page-exit", "page-loaded", "page-view"), pages.map { it["event_type"]!! }.sorted())
        // Only the exit event carries the viewing time.
        assertTrue(pages.single { it["event_type"] == "page-exit" }.containsKey("page_viewing_time"))
    }

    @Test
    fun aWidgetTapGivesTheAnalyticsListenerTheClickAndThePlayerItsChapterView() {
        val activity = TriggerTestServer.hostActivity()
        val recorder = TriggerRecorder()
        val widget = activity.inflateWidget(::BubbleTriggerView)
        widget.joinAnalyticsListener = recorder
        widget.init = JOINStoriesInit("tap-2")
        // Two children means the widget has shown its items; the tap below goes to the second one.
        waitUntil { widget.childCount == 2 }

        widget.getChildAt(1).performClick()

        // The player passes the widget's listener on; its videos never play here, so the chapter
        // view is the story event that comes.
        waitUntil { "story-chapter-view" in recorder.widgetEventTypes() }
        val click = recorder.widgetEvents.first { it["event_type"] == "widget-click" }
        val view = recorder.widgetEvents.first { it["event_type"] == "story-chapter-view" }
        // Click and chapter view must carry the same widget alias and story id.
        assertEquals(listOf("tap-2", "tap-2-s2"), listOf(click["widget_alias"], click["story_id"]))
        assertEquals(listOf("tap-2", "tap-2-s2"), listOf(view["widget_alias"], view["story_id"]))
        // What the listener heard is what the analytics API gets.
        awaitEvents { events -> events.firstOrNull { it["event_type"] == "story-chapter-view" && it["story_id"] == "tap-2-s2" } }
    }

    /** Flushes the analytics batch until [found] finds its events among the posts received so far. */
    private fun <T : Any> awaitEvents(found: (List<Map<String, String?>>) -> T?): T {
        // Kept outside the lambda because waitUntil only takes a boolean condition.
        var result: T? = null
        waitUntil(timeoutMs = 15_000) {
            // Asks the view model to flush on every poll, before the queue is drained, so events
            // queued between polls reach the server within the timeout.
            JOINGraph.viewModel.flushAndStopAnalyticsTimer()
            // takeRequest with a zero timeout returns null once the queue is empty, which ends the
            // sequence; requests on other paths are taken and dropped.
            generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS) }
                .filter { it.path == "/meas/" }
                .forEach { request -> posted += events(request.body.clone().readUtf8()) }
            // The predicate sees every post so far, not just this poll's, so events split over
            // several posts still match.
            result = found(posted)
            result != null
        }
        // If waitUntil returns, its condition last held, so result was set non-null.
        return result!!
    }

    /** A batch comes as {"events": [...]}, a single event as itself. */
    private fun events(body: String): List<Map<String, String?>> {
        // For {"events":[{"a":"1"},{"b":2}]} this yields [{a="1"}, {b="2"}]; for
        // {"event_type":"x"} it yields the single map [{event_type="x"}].
        val json = Json.parseToJsonElement(body).jsonObject
        return (json["events"]?.jsonArray?.map { it.jsonObject } ?: listOf(json)).map { event ->
            event.mapValues { (_, value) -> (value as? JsonPrimitive)?.contentOrNull }
        }
    }
}
