package com.telverio.androidsdk.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.telverio.androidsdk.JOINAnalyticsPlayer
import com.telverio.androidsdk.JOINAnalyticsTrigger
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.JOINStoriesPlayerEventType
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * One MockWebServer for the whole test JVM: JOINGraph reads telverio.api.url once, when its
 * Retrofit clients are first built, so every test must talk to the same server. Containers are
 * computed from the alias: "<name>-<n>" serves n stories with image covers, "vertical-<n>" the same with
 * playerType vertical, "empty" none; any other alias gets a 404.
 */
internal object TriggerTestServer {
    val server: MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                if (path.startsWith("/media/")) return MockResponse().setBody(Buffer().write(PNG)).setHeader("Content-Type", "image/png")
                val alias = Regex("/teams/[^/]+/containers/([^/]+)").find(path)?.groupValues?.get(1)
                    ?: return MockResponse().setResponseCode(if (path.startsWith("/meas")) 200 else 404)
                return container(alias)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("telverio.api.url", url("/").toString())
    }

    /** A 1x1 grey PNG for every cover. */
    private val PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGPoAAAAigCJ/xNBzgAAAABJRU5ErkJggg=="
    )

    private fun container(alias: String): String? {
        if (alias == "empty") return """{"_id":"w-empty","version":"1","stories":[]}"""
        val count = alias.substringAfterLast('-').toIntOrNull() ?: return null
        val playerType = if (alias.startsWith("vertical")) "vertical" else "horizontal"
        val stories = (1..count).joinToString(",") { i ->
            val id = "$alias-s$i"
            val image = server.url("/media/$id.png")
            // The story video is never served (Robolectric decodes none), so a page stays open.
            """{"_id":"$id","lastPublishDate":$i,"title":"Story $i","containersLabel":"Story $i","url":"${server.url("/video/$id.mp4")}",""" +
                """"coverObjects":{"url":"$image","types":["image"]},"chapters":[{"timing":{"start":0,"end":600}}]}"""
        }
        return """{"_id":"w-$alias","version":"1","playerType":"$playerType","stories":[$stories]}"""
    }

    /** Initialises the SDK against this server and returns an activity to host a widget. */
    fun hostActivity(): ComponentActivity {
        server.url("/")
        JOINStories.init(RuntimeEnvironment.getApplication(), "test-team")
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }
}

/** Builds a widget the way a layout inflates it: the (context, attrs) constructor. */
internal inline fun <reified T : View> ComponentActivity.inflateWidget(
    create: (ComponentActivity, android.util.AttributeSet) -> T,
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = 300,
): T {
    val widget = create(this, Robolectric.buildAttributeSet().build())
    setContentView(widget, ViewGroup.LayoutParams(width, height))
    return widget
}

/** Runs the main looper (and its clock) until [condition] holds, letting IO threads answer. */
internal fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** Texts of every TextView under [view], in drawing order. */
internal fun labelsOf(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { labelsOf(view.getChildAt(it)) }
    else -> emptyList()
}

/** Records what the SDK tells the host app. */
internal class TriggerRecorder : JOINStoriesListener, JOINStoriesAnalyticsListener {
    val calls = CopyOnWriteArrayList<String>()
    val widgetEvents = CopyOnWriteArrayList<Map<String, Any?>>()
    val triggerEvents = CopyOnWriteArrayList<JOINStoriesTriggerEventType>()

    override fun onTriggerFetchSuccess(itemCount: Int) { calls += "success:$itemCount" }
    override fun onTriggerFetchEmpty() { calls += "empty" }
    override fun onTriggerFetchError(errorMessage: String) { calls += "error" }
    override fun onPlayerDismissed(type: OnDismissState) { calls += "dismissed" }

    override fun onTriggerAnalyticsCallback(event: JOINStoriesTriggerEventType, data: JOINAnalyticsTrigger) { triggerEvents += event }
    override fun onPlayerAnalyticsCallback(event: JOINStoriesPlayerEventType, data: JOINAnalyticsPlayer) {}
    override fun joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>) { widgetEvents += payload }

    fun widgetEventTypes(): List<Any?> = widgetEvents.map { it["event_type"] }
}
