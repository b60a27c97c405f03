/*
 * Checks how JOINAnalyticsRepository buffers events and posts them to the mock server's /meas/
 * path. Each test opens its own database, builds a local repository in a temporary folder, and
 * stops the repository's timer, so only explicit flushes and sends the repository makes by itself
 * reach the server. The first test shows that events are dropped until a runtime team is set. Once
 * a team is set, several events go out as one wrapped batch and a single event goes out bare. The
 * second test shows that a stored story with no chapters still gets its story_id.
 */
package com.telverio.androidsdk.internal.data

import android.content.res.Resources
import com.telverio.androidsdk.internal.data.model.DeviceConfig
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JOINAnalyticsRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun eventsAreDroppedUntilInitThenPostedInBatches() = runBlocking {
        val server = MockWebServer()
        // Two empty 200 responses are queued: one for the batch of ten conversions and one for the
        // lone page exit. The final request count of 2 shows nothing else was posted.
        repeat(2) { server.enqueue(MockResponse()) }
        val database = openDatabase("analytics-test.db")
        val local = localRepository(database, tmp.root)
        val device = DeviceConfig("app.id", "App", "1.0", "android", "32", 2f, "wifi", null)
        val analytics = JOINAnalyticsRepository(remoteRepository(server), local, device, Resources.getSystem())
        analytics.stopTimer()

        analytics.sendPageEvent(JOINTrackingEvent.EVENT_PAGE_EXIT, pageViewingTime = 5)
        analytics.flush()
        // No team is configured yet, so the page exit is dropped rather than kept. The later batch
        // holds exactly the ten conversions.
        assertEquals(0, server.requestCount)

        local.setRuntimeConfiguration("team1", null)
        repeat(10) { analytics.sendConversion("buy", "purchase") }
        // No flush comes before this call, and takeRequest blocks until a request arrives. The
        // test therefore relies on the tenth buffered conversion making the repository post the
        // batch by itself.
        val batch = server.takeRequest()
        assertEquals("/meas/", batch.path)
        // The body is JSON, yet it is sent with a text/plain content type.
        assertEquals("text/plain; charset=utf-8", batch.getHeader("Content-Type"))
        val events = Json.parseToJsonElement(batch.body.readUtf8()).jsonObject["events"]!!.jsonArray
        assertEquals(10, events.size)
        // The event owner comes from the runtime configuration set just above.
        assertEquals("team1", events[0].jsonObject["event_owner"]!!.jsonPrimitive.content)
        assertEquals("buy", events[9].jsonObject["conversion_name"]!!.jsonPrimitive.content)

        // A single buffered event is sent as it is, not wrapped.
        analytics.sendPageEvent(JOINTrackingEvent.EVENT_PAGE_EXIT, pageViewingTime = 5)
        analytics.flush()
        // After the batch went out, only this page exit is buffered, so the body is the event
        // object itself, with no events array around it.
        val single = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject
        // jsonPrimitive.content gives the primitive's text, so the viewing time of 5 reads as "5".
        assertEquals("5", single["page_viewing_time"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)
        database.close()
        server.shutdown()
    }

    @Test fun aStoredStoryWithoutChaptersStillGetsItsStoryEventAndMetric() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        val database = openDatabase("analytics-chapters.db")
        val local = localRepository(database, tmp.root)
        local.setRuntimeConfiguration("team1", null)
        // The widget and a story whose chapters list is empty are stored under alias a, after the
        // team is set, so the events below are kept.
        database.storiesDao().replaceStoriesForAlias(
            "a", WidgetEntity(id = "w", widgetVersion = "1", alias = "a", slotsMatched = emptyList()),
            listOf(StoryEntity(id = "s1", storyVersion = "1", widgetId = "w", analyticsId = "s1", lastPublishDate = 1,
                url = "", title = "", label = "", thumbnail = "", poster = "", coverType = "", chapters = emptyList(),
                interactions = emptyList(), hasSound = false, hasSubtitles = false)),
        )
        val device = DeviceConfig("app.id", "App", "1.0", "android", "32", 2f, "wifi", null)
        val analytics = JOINAnalyticsRepository(remoteRepository(server), local, device, Resources.getSystem())
        analytics.stopTimer()

        analytics.sendStoryEvent(JOINTrackingEvent.EVENT_STORY_VIEW, StoryEventPayload("s1"), null)
        analytics.sendMetrics(JOINTrackingEvent.EVENT_WATCH_METRIC_PLAYER_BUFFERING, 1, StoryEventPayload("s1"), null)
        analytics.flush()
        val events = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject["events"]!!.jsonArray
        // The view and the buffering metric both go out in one flush and both carry story_id s1.
        assertEquals(listOf("s1", "s1"), events.map { it.jsonObject["story_id"]!!.jsonPrimitive.content })
        database.close()
        server.shutdown()
    }
}
