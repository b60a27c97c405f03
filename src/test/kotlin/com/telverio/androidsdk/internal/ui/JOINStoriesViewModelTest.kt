package com.telverio.androidsdk.internal.ui

import android.os.Looper
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import com.telverio.androidsdk.ui.TriggerTestServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The view model as JOINGraph wires it: the telverio.api.url property points both of its API
 * clients at the test JVM's one MockWebServer, as an app run is pointed at the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class JOINStoriesViewModelTest {
    private val server = TriggerTestServer.server
    private val requests = mutableListOf<RecordedRequest>()

    @Before
    fun setUp() {
        JOINGraph.provide(RuntimeEnvironment.getApplication(), "team-vm")
    }

    @Test
    fun triggerFetchGivesSuccessEmptyOrErrorByAlias() {
        val success = fetch("vm-2") as TriggerState.Success
        assertEquals("w-vm-2", success.widgetId)
        assertEquals(listOf("vm-2-s1", "vm-2-s2"), success.items.map { it.coverStory.analyticsId })
        // The widget's cover size goes out with the request.
        assertTrue(received().any { it.path!!.contains("/teams/team-vm/containers/vm-2?") && it.path!!.contains("coverHeight=150") })

        assertEquals(TriggerState.Empty, fetch("empty"))

        val error = fetch("unknown") as TriggerState.Error
        assertEquals(404, error.code)
        assertTrue(error.stories.isEmpty())
    }

    @Test
    fun conversionReachesTheAnalyticsApi() {
        JOINGraph.sendConversion("purchase", "order")
        // Events are batched; flushing until the batch goes out keeps the test off the 10 s timer.
        val body = awaitMain {
            JOINGraph.viewModel.flushAndStopAnalyticsTimer()
            received().filter { it.path == "/meas/" }.map { it.body.clone().readUtf8() }.firstOrNull { "purchase" in it }
        }
        assertTrue(body, body.contains("\"conversion_name\":\"purchase\"") && body.contains("\"event_owner\":\"team-vm\""))
    }

    private fun fetch(alias: String): TriggerState {
        val states = CopyOnWriteArrayList<TriggerState>()
        JOINGraph.viewModel.fetchTriggerStories(alias, force = true, maxStories = -1, coverSize = 150 to 150) {
            states += it
        }
        return awaitMain { states.lastOrNull()?.takeIf { it != TriggerState.Loading } }
    }

    /** Every request the server has answered since the last call, this test's and earlier ones. */
    private fun received(): List<RecordedRequest> =
        generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS) }.toList().also { requests += it }.let { requests }

    /** Runs the main looper until [result] gives a value; the view model answers on the main thread. */
    private fun <T : Any> awaitMain(result: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }
}
