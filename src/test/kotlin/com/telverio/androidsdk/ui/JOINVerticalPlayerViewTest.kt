/*
 * Exercises the vertical player in two roles. In the first, JOINStories opens it in a dialog,
 * prefetches into its cache and dismisses it. In the second, it is inflated as a view inside the
 * host activity. VerticalPlayerTestContent swaps the shared server's dispatcher on first use, so
 * "vplayer-" containers and posters come from this file and every other request goes to the
 * earlier dispatcher. PlayerRecorder keeps each player's listener calls as strings and its
 * analytics payloads as maps, and the tests poll both. The findAll helpers flatten a dialog's or
 * view's tree, so a test can find the pager, posters and player by type.
 */
package com.telverio.androidsdk.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JOINAnalyticsPlayer
import com.telverio.androidsdk.JOINAnalyticsTrigger
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.JOINStoriesPlayerEventType
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The vertical player as an app opens it: JOINStories.showVerticalPlayer puts it in a full-screen
 * dialog, against the shared MockWebServer of the trigger tests. Stories point at mp4 files the
 * server doesn't have, so, as under any Robolectric run, the video never plays and the poster is
 * what the page shows.
 */
@RunWith(RobolectricTestRunner::class)
class JOINVerticalPlayerViewTest {

    /**
     * Checks the order of a full opening: fetch success comes first, then loaded, then three
     * pages. The poster is drawn, a story error follows the missing mp4, scrolling gives a
     * swipe-next event, and a manual dismissal is reported exactly once.
     */
    @Test
    fun standalonePlayerOpensPagesAndDismisses() {
        // hostActivity forces the dispatcher install, so the container request below already
        // reaches the vplayer handler.
        val activity = VerticalPlayerTestContent.hostActivity()
        val recorder = PlayerRecorder()
        JOINStories.showVerticalPlayer(activity, "vplayer-3", listener = recorder, analyticsListener = recorder)

        // The first opening in a JVM also loads ExoPlayer and Glide: it gets more time.
        waitUntil(30_000) { "loaded" in recorder.calls }
        // The fetch success must be the very first listener call, ahead of loaded.
        assertEquals("fetchSuccess", recorder.calls.first())
        val dialog = ShadowDialog.getLatestDialog()
        val player = dialog.findAll<JOINVerticalPlayerView>().single()
        val pager = player.findAll<RecyclerView>().single()
        // The alias suffix 3 makes the server return three stories, so the pager has three items.
        assertEquals(3, pager.adapter!!.itemCount)
        // Child 0 is the first page; its poster ImageView is found by the layout id.
        val poster = pager.getChildAt(0).findViewById<ImageView>(R.id.vertical_player_poster)
        waitUntil { poster.drawable != null }
        // The mp4 is missing: the failed playback is reported, the poster stays and paging works.
        waitUntil { JOINTrackingEvent.EVENT_STORY_ERROR.value in recorder.eventTypes() }
        assertTrue(poster.isShown)

        pager.smoothScrollToPosition(1)
        waitUntil { JOINTrackingEvent.EVENT_STORY_SWIPE_NEXT.value in recorder.eventTypes() }

        JOINStories.dismissPlayer(activity)
        waitUntil { "dismissed:manual" in recorder.calls }
        assertFalse(dialog.isShowing)
        // The dialog's dismiss listener runs from its handler: it takes the view out and frees it.
        waitUntil { player.parent == null }
        // The dismissal must produce one call in total, whether reported as manual or auto.
        assertEquals(1, recorder.calls.count { it.startsWith("dismissed") })
    }

    /**
     * The "vplayer-once-2" alias answers its first container request and returns 500 to every
     * later one. A player that opens with two stories can therefore only have read the prefetched
     * cache.
     */
    @Test
    fun prefetchFillsTheCacheTheOpeningUses() {
        val activity = VerticalPlayerTestContent.hostActivity()
        JOINStories.prefetchVerticalPlayer(activity, "vplayer-once-2")
        // This counts container paths ending in "/vplayer-once-2", so the wait ends on the
        // prefetch's single request.
        waitUntil { VerticalPlayerTestContent.containerRequests("vplayer-once-2") == 1 }
        // Within the TTL a second prefetch fetches nothing.
        JOINStories.prefetchVerticalPlayer(activity, "vplayer-once-2")

        // The server now fails every request for this alias: only the cache can open the player.
        val recorder = PlayerRecorder()
        // If this opening fetched again, the server would count a second request for the alias and
        // answer 500.
        JOINStories.showVerticalPlayer(activity, "vplayer-once-2", listener = recorder)
        waitUntil { "fetchSuccess" in recorder.calls }
        val pager = ShadowDialog.getLatestDialog().findAll<RecyclerView>().single()
        // The count of two comes from the alias suffix, read from the cached response.
        assertEquals(2, pager.adapter!!.itemCount)
        JOINStories.dismissPlayer(activity)
    }

    /**
     * "vplayer-missing" has no numeric suffix, so the container handler returns 404 and the player
     * has nothing to show.
     */
    @Test
    fun failedFetchIsReportedOnceAndClosesThePlayer() {
        val activity = VerticalPlayerTestContent.hostActivity()
        val recorder = PlayerRecorder()
        JOINStories.showVerticalPlayer(activity, "vplayer-missing", listener = recorder)

        waitUntil { "fetchError" in recorder.calls }
        val dialog = ShadowDialog.getLatestDialog()
        waitUntil { !dialog.isShowing }
        // Exactly one fetch callback, the error, with no success before or after it.
        assertEquals(listOf("fetchError"), recorder.calls.filter { it.startsWith("fetch") })
        assertFalse("loaded" in recorder.calls)
    }

    /**
     * An embedded player for "vplayer-2" is scrolled forward twice. The views must come in the
     * order s1, s2, s1, because the page after the last story shows the first one again.
     */
    @Test
    fun embeddedPlayerShowsTheAliasStoriesAndLoops() {
        val recorder = PlayerRecorder()
        val player = VerticalPlayerTestContent.hostActivity().inflateWidget(::JOINVerticalPlayerView).apply {
            joinListener = recorder
            joinAnalyticsListener = recorder
            init = JOINStoriesInit("vplayer-2")
        }
        // This may be the JVM's first player opening, so it gets the longer timeout.
        waitUntil(30_000) { "loaded" in recorder.calls }
        val pager = player.findAll<RecyclerView>().single()
        pager.smoothScrollToPosition(1)
        waitUntil { recorder.viewedStories().size == 2 }
        // Past the last story the embedded pager goes on with the first.
        pager.smoothScrollToPosition(2)
        waitUntil { recorder.viewedStories().size == 3 }
        // viewedStories keeps every story-view event in order, repeats included, which is what
        // makes the loop visible.
        assertEquals(listOf("vplayer-2-s1", "vplayer-2-s2", "vplayer-2-s1"), recorder.viewedStories())
    }

    /**
     * A second view for "vplayer-4" must start on s2, the story where the first view was left, not
     * on s1.
     */
    @Test
    fun embeddedPlayerReopensAtTheStoryItWasLeftOn() {
        val left = PlayerRecorder()
        val player = VerticalPlayerTestContent.hostActivity().inflateWidget(::JOINVerticalPlayerView).apply {
            joinAnalyticsListener = left
            init = JOINStoriesInit("vplayer-4")
        }
        // The first view reports a story view once it is showing, and only then is it scrolled.
        waitUntil(30_000) { left.viewedStories().isNotEmpty() }
        player.findAll<RecyclerView>().single().smoothScrollToPosition(1)
        waitUntil { "vplayer-4-s2" in left.viewedStories() }

        // A new view for the same alias, as when the app builds its screen again.
        val reopened = PlayerRecorder()
        VerticalPlayerTestContent.hostActivity().inflateWidget(::JOINVerticalPlayerView).apply {
            joinAnalyticsListener = reopened
            init = JOINStoriesInit("vplayer-4")
        }
        // The reopened view's first story-view event names the story it opened on.
        waitUntil { reopened.viewedStories().isNotEmpty() }
        assertEquals("vplayer-4-s2", reopened.viewedStories().first())
    }

    /**
     * The player is 600 px tall. The bar is added later and therefore drawn above it; its top
     * margin of 500 and height of 100 cover the player's pixels from 500 to 600.
     */
    @Test
    fun embeddedPlayerKeepsItsVideoClearOfAHostBarDrawnOverIt() {
        val activity = VerticalPlayerTestContent.hostActivity()
        val player = JOINVerticalPlayerView(activity)
        // The app's tab bar, added after the player, covers its last 100 px.
        activity.setContentView(FrameLayout(activity).apply {
            // The player is added first, so the bar, added second, is drawn on top of it.
            addView(player, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
            addView(View(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100).apply { topMargin = 500 })
        })
        player.init = JOINStoriesInit("vplayer-1")
        // This waits for a poster with a drawable, which means the page is bound and has loaded
        // its image.
        waitUntil(30_000) { player.findAll<ImageView>().any { it.id == R.id.vertical_player_poster && it.drawable != null } }
        val poster = player.findAll<ImageView>().single { it.id == R.id.vertical_player_poster }
        // The poster's bottom, its translation plus its layout height, must end at or above y =
        // 500, where the bar begins.
        waitUntil { poster.translationY + poster.layoutParams.height <= 500 }
    }
}

/**
 * Adds, to the trigger tests' shared server, containers whose stories carry a video URL and a
 * poster: "vplayer-<n>" has n stories, "vplayer-once-<n>" answers once and fails afterwards,
 * other "vplayer-" aliases are unknown. Posters are a small PNG; videos are missing.
 */
private object VerticalPlayerTestContent {
    /**
     * This keeps every container request path, including failed ones, and nothing removes entries,
     * so counts accumulate over the tests.
     */
    private val containerPaths = CopyOnWriteArrayList<String>()
    /**
     * The PNG is encoded once and served as the body of every poster request.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * The lazy block wraps the dispatcher only once. base keeps the earlier dispatcher, so
     * requests outside the vplayer paths are answered as before.
     */
    private val installed by lazy {
        val server = TriggerTestServer.server
        val base = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                // The alias is the path segment after "/containers/"; for example,
                // ".../containers/vplayer-3" gives "vplayer-3". Other aliases fall through.
                val alias = Regex("/containers/(vplayer-[^/]+)").find(path)?.groupValues?.get(1)
                return when {
                    alias != null -> container(alias)
                    // The cases are checked in order: containers first, then .png posters, then
                    // every other vplayer media path (the mp4s) gets a 404.
                    path.startsWith("/media/vplayer-") && path.endsWith(".png") ->
                        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
                    path.startsWith("/media/vplayer-") -> MockResponse().setResponseCode(404)
                    else -> base.dispatch(request)
                }
            }
        }
        // The value is only ever passed to check, which is what forces the install.
        true
    }

    fun hostActivity() = TriggerTestServer.hostActivity().also { check(installed) }

    /**
     * Matching "/$alias" keeps aliases apart: a check for "vplayer-2" does not count
     * "/containers/vplayer-once-2", because that path ends in "-2" and not "/vplayer-2".
     */
    fun containerRequests(alias: String): Int = containerPaths.count { it.endsWith("/$alias") }

    private fun container(alias: String): MockResponse {
        // The path is recorded before any check, so the current request is included in the count.
        // A second "vplayer-once-2" request therefore sees 2 > 1 and gets a 500.
        containerPaths += "/containers/$alias"
        // The count is the text after the last '-': "vplayer-3" gives 3, while "vplayer-missing"
        // gives null and a 404.
        val count = alias.substringAfterLast('-').toIntOrNull() ?: return MockResponse().setResponseCode(404)
        if (alias.startsWith("vplayer-once-") && containerRequests(alias) > 1) {
            return MockResponse().setResponseCode(500)
        }
        val server = TriggerTestServer.server
        // Story i gets the id "$alias-si", publish date i, an mp4 URL, a PNG poster URL and one
        // chapter from 0 to 5.
        val stories = (1..count).joinToString(",") { i ->
            val id = "$alias-s$i"
            """{"_id":"$id","lastPublishDate":$i,"title":"Story $i","url":"${server.url("/media/$id.mp4")}",""" +
                """"postersPath":{"firstFrame":"${server.url("/media/$id.png")}"},""" +
                """"chapters":[{"timing":{"start":0,"end":5}}]}"""
        }
        // The widget id is "w-" plus the alias, with a vertical player type.
        return MockResponse().setBody("""{"_id":"w-$alias","version":"1","playerType":"vertical","stories":[$stories]}""")
    }
}

/** Records the listener calls and analytics events of one player. */
private class PlayerRecorder : JOINStoriesListener, JOINStoriesAnalyticsListener {
    /**
     * Listener calls are stored as short strings, in the order they were made.
     */
    val calls = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<Map<String, Any?>>()

    override fun onPlayerFetchSuccess() { calls += "fetchSuccess" }
    override fun onPlayerFetchError(errorMessage: String) { calls += "fetchError" }
    override fun onPlayerLoaded() { calls += "loaded" }
    override fun onPlayerDismissed(type: OnDismissState) {
        // Any dismissal other than OnDismissManual is recorded as auto.
        calls += if (type == OnDismissState.OnDismissManual) "dismissed:manual" else "dismissed:auto"
    }

    /**
     * Trigger and player analytics callbacks are ignored; only the tracking payloads below are
     * kept.
     */
    override fun onTriggerAnalyticsCallback(event: JOINStoriesTriggerEventType, data: JOINAnalyticsTrigger) {}
    override fun onPlayerAnalyticsCallback(event: JOINStoriesPlayerEventType, data: JOINAnalyticsPlayer) {}
    /**
     * Only the payload is stored; eventTypes and viewedStories read its "event_type" and
     * "story_id" keys.
     */
    override fun joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>) { events += payload }

    fun eventTypes(): List<Any?> = events.map { it["event_type"] }

    /**
     * This returns the story ids of story-view events in arrival order, keeping duplicates.
     */
    fun viewedStories(): List<Any?> =
        events.filter { it["event_type"] == JOINTrackingEvent.EVENT_STORY_VIEW.value }.map { it["story_id"] }
}

/**
 * This requires the dialog to have a window; otherwise the !! throws.
 */
private inline fun <reified T : View> Dialog.findAll(): List<T> = window!!.decorView.findAll()

/**
 * The search includes the view itself, so a JOINVerticalPlayerView can be found from its own
 * dialog.
 */
private inline fun <reified T : View> View.findAll(): List<T> = viewTree(this).filterIsInstance<T>()

/**
 * The tree is walked depth first: a parent comes before its children, and children are taken in
 * index order.
 */
private fun viewTree(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { viewTree(group.getChildAt(it)) } }.orEmpty())
