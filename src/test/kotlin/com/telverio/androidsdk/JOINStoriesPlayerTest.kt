/*
 * Opens the standalone, trigger-driven and vertical players against TriggerTestServer.server
 * through a dispatcher set in setUp: the fp-player container gets the JSON built in the companion,
 * story videos get 404, and every other path falls through to the previous dispatcher, which
 * tearDown restores. Host callbacks are recorded as strings in events and request paths in
 * requests, so tests assert on the order and text of what the host saw. Fetches run on IO threads
 * while the UI waits on the paused main looper, so every wait goes through awaitMain. Tests then
 * reach into the player's views with synthetic taps, fake drags and clicks.
 */
package com.telverio.androidsdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.view.children
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.ui.feed.FeedPlayer
import com.telverio.androidsdk.internal.ui.feed.content.ContentPlayer
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import com.telverio.androidsdk.internal.ui.feed.content.chapter.SegmentedProgressView
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView
import com.telverio.androidsdk.internal.ui.trigger.BaseTriggerListener
import com.telverio.androidsdk.ui.JOINVerticalPlayerView
import com.telverio.androidsdk.ui.TriggerRecorder
import com.telverio.androidsdk.ui.TriggerTestServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The horizontal player as an app opens it through JOINStories, against the suite's one
 * MockWebServer (JOINGraph reads telverio.api.url once). Its videos answer 404, as video does not
 * decode under Robolectric anyway: the player must open, page and close on posters alone, and no
 * story ends by itself.
 */
@RunWith(RobolectricTestRunner::class)
class JOINStoriesPlayerTest {
    /**
     * Assertions compare whole sequences, as [success, loaded], so each callback appends exactly
     * one entry, with the dismiss type or link appended to its tag.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Every path the dispatcher saw, including those it passes on; the prefetch test searches it
     * for container requests.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val listener = object : JOINStoriesListener {
        override fun onPlayerLoaded() { events += "loaded" }
        override fun onPlayerDismissed(type: OnDismissState) { events += "dismissed:$type" }
        override fun onPlayerFetchError(errorMessage: String) { events += "error" }
        override fun onPlayerFetchSuccess() { events += "success" }
        // The link is recorded before returning, so the CTA test can assert on it right after its
        // click.
        override fun onContentLinkClick(link: String): Boolean = true.also { events += "link:$link" }
    }
    /**
     * Handed to startPlayer only in the story-analytics test; sent reads its widgetEvents.
     */
    private val analytics = TriggerRecorder()
    /**
     * Read before the swap, so both the fallback branch and tearDown reach the suite's normal
     * dispatcher.
     */
    private lateinit var previousDispatcher: Dispatcher
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        val server = TriggerTestServer.server
        previousDispatcher = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                requests += path
                return when {
                    // The trailing "?" makes only this exact alias match; fp-unknown falls through
                    // to the previous dispatcher, which the fetch-error test relies on.
                    path.contains("/containers/fp-player?") -> MockResponse().setBody(CONTAINER)
                    // Every story's video URL points here, so no video loads and no story advances
                    // on its own.
                    path.startsWith("/fp-video/") -> MockResponse().setResponseCode(404)
                    else -> previousDispatcher.dispatch(request)
                }
            }
        }
        // Called after the dispatcher swap, so any request init makes is already routed through
        // it.
        JOINStories.init(RuntimeEnvironment.getApplication(), "team-feed")
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        TriggerTestServer.server.dispatcher = previousDispatcher
        // The pool outlives a test, but Robolectric ends the players' playback threads with it.
        ExoPlayerPool.clear()
    }

    @Test
    fun standalonePlayerShowsChaptersTapsAndSwipesAndKeepsReadState() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
        val player = standalonePlayer()!!
        // Success is reported before loaded, and nothing else has happened yet.
        assertEquals(listOf("success", "loaded"), events)
        assertTrue(player.isShown)
        assertEquals(listOf("fp-s1", "fp-s2", "fp-s3"), player.stories.map { it.title })

        val page = player.getContentPlayer(0)!!
        // fp-s1 was built from chapters(0, 5, 10, 15), hence the three chapters asserted next.
        val progress = page.children.filterIsInstance<SegmentedProgressView>().single()
        assertEquals(3, progress.chapters.size)
        // A tap at 80% of the width advances one chapter, one at 10% goes back one.
        tap(page, 0.8f)
        assertEquals(1, progress.getLastChapterIndex())
        tap(page, 0.1f)
        assertEquals(0, progress.getLastChapterIndex())
        // Back on the first chapter of the first story: nothing before it, the player stays.
        tap(page, 0.1f)
        assertEquals(0, player.currentPosition)
        assertEquals(listOf("success", "loaded"), events)

        // Dragging left by 60% of the width, more than half a page, lets the pager settle on page
        // 1 as the looper runs.
        player.viewPager.beginFakeDrag()
        player.viewPager.fakeDragBy(-player.width * 0.6f)
        player.viewPager.endFakeDrag()
        awaitMain { player.currentPosition == 1 }

        // Both stories shown are stored as read, under the id_lastPublishDate key.
        val repository = JOINGraph.getViewModel(activity).repository
        val keys = player.stories.take(2).map { "${it.id}_${it.lastPublishDate}" }
        // Polled, since the read state may be stored after the page change is seen.
        awaitMain { runBlocking { keys.all { repository.isStoryViewed(it) } } }
    }

    @Test
    fun closeControlAndDismissPlayerCloseAndASecondPlayerStarts() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
        val close = ArrayList<View>()
        // Found by its content description, and exactly one such control must be on the first
        // page.
        standalonePlayer()!!.getContentPlayer(0)!!.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.single().performClick()
        awaitMain { "dismissed:OnDismissManual" in events }
        assertNull(standalonePlayer())

        // A second start on the same activity must load again; counting two "loaded" entries tells
        // it from the first session.
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { events.count { it == "loaded" } == 2 }
        JOINStories.dismissPlayer(activity)
        awaitMain { events.count { it.startsWith("dismissed") } == 2 }
        assertNull(standalonePlayer())
    }

    @Test
    fun fetchErrorIsReportedAndTheNextPlayerCanStart() {
        JOINStories.startPlayer(activity, "fp-unknown", listener = listener)
        awaitMain { "error" in events }
        // A failed fetch leaves no player view in the content.
        assertNull(standalonePlayer())
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
    }

    @Test
    fun ctaOnAPageReachesTheHostListener() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
        val player = standalonePlayer()!!
        // Set directly, without a drag; page 1 is fp-s2, the only story with a CTA interaction.
        player.viewPager.currentItem = 1
        awaitMain { player.getContentPlayer(1) != null }
        val cta = ArrayList<View>()
        player.getContentPlayer(1)!!.findViewsWithText(cta, "See the offer", View.FIND_VIEWS_WITH_TEXT)
        (generateSequence(cta.single()) { it.parent as? View }.first { it is CtaView }).performClick()
        // Checked with no wait, so the link callback is expected to run within the click.
        assertTrue("link:https://example.com/offer" in events)
    }

    @Test
    fun verticalPlayerOpensAndPrefetchIgnoresABlankAlias() {
        // A blank alias must send nothing; the check below looks for an encoded space or an empty
        // alias in container paths.
        JOINStories.prefetchVerticalPlayer(activity, " ")
        JOINStories.prefetchVerticalPlayer(activity, "fp-player")
        // The blank alias was passed first, so once the valid request is seen the blank one has
        // had its turn.
        awaitMain { requests.any { it.contains("/containers/fp-player?") } }
        assertFalse(requests.any { it.contains("/containers/%20") || it.contains("/containers/?") })

        JOINStories.showVerticalPlayer(activity, "fp-player", listener = listener)
        awaitMain { verticalPlayers().any { it.isShown } }
        // The same dismiss call as for the standalone player closes the vertical one.
        JOINStories.dismissPlayer(activity)
        awaitMain { events.any { it.startsWith("dismissed") } }
    }

    @Test
    fun storyAnalyticsCarryTheNamesTheRepositoryReads() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener, analyticsListener = analytics)
        // With every video answering 404, a story error is the first story event to wait for.
        awaitMain { sent("story-error") != null }
        // Closed directly with a known reason so the exit reason can be asserted.
        standalonePlayer()!!.closeFeed(OnDismissState.OnDismissManual, StoryOrChapterExitReason.CLOSE_BUTTON)
        awaitMain { sent("story-exit") != null }
        assertEquals("close-button", sent("story-exit")!!["story_exit_reason"])
        // The index is held as an Int, not as text, so it compares equal to 0.
        assertEquals(0, sent("story-chapter-view")!!["story_chapter_index"])
        assertEquals("Source error", sent("story-error")!!["story_error_message"])
    }

    @Test
    fun aMuteOnOnePageHoldsOnTheNextPageAlreadyBound() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
        val player = standalonePlayer()!!
        val (first, next) = player.getContentPlayer(0)!! to player.getContentPlayer(1)!!
        // The expected value is the opposite of the first page's current mute, so the test does
        // not rely on the default.
        val muted = !first.playerController.mute
        val mute = ArrayList<View>()
        first.findViewsWithText(mute, "Sound on or off", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        mute.single().performClick()
        player.viewPager.currentItem = 1
        awaitMain { player.currentPosition == 1 && next.playerController.mute == muted }
        // The same instance: the mute reached a page that was already bound, not a rebound one.
        assertTrue(player.getContentPlayer(1) === next)
    }

    // Rules

    @Test
    fun triggerOpeningFollowsTheWidgetOrderAndFailsForAMissingStory() {
        val trigger = RecordingTrigger()
        // The trigger listener stands in for a widget, so the player is started with explicit
        // index and order arguments.
        val player = hiddenPlayer(trigger)
        // Without a story id the tapped index opens, clamped to the stories.
        player.startPlayer("fp-player", -1, 7, null, null, emptyMap(), null, false)
        awaitMain { "loaded" in events }
        // With three stories, index 7 lands on the last page, 2.
        assertEquals(2, player.viewPager.currentItem)
        val (s1, _, s3) = player.stories.map { it.id }
        player.closeFeed()
        awaitMain { trigger.dismissed == 1 }
        assertFalse(player.isShown)

        // The widget's order wins and the tapped story opens, wherever it stands in it.
        player.startPlayer("fp-player", -1, 0, s1, listOf(s3, s1), emptyMap(), null, false)
        awaitMain { events.count { it == "loaded" } == 2 }
        assertEquals(listOf(s3, s1), player.stories.map { it.id })
        assertEquals(1, player.viewPager.currentItem)
        // The last position reported to the trigger is the story that opened.
        assertEquals(s1, trigger.positions.last())
        player.closeFeed()
        awaitMain { trigger.dismissed == 2 }

        // No story has the id fp-gone, so opening must fail for both the trigger and the host
        // listener.
        player.startPlayer("fp-player", -1, 0, "fp-gone", null, emptyMap(), null, false)
        awaitMain { trigger.failed == 1 }
        assertEquals("error", events.last())
    }

    @Test
    fun closingWhileFetchingDropsTheLateResult() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        // Dismissed at once, before the container has answered.
        JOINStories.dismissPlayer(activity)
        assertEquals(listOf("dismissed:OnDismissManual"), events)
        // The answer of the closed session still arrives, and is ignored.
        awaitMain(1_500) { false }
        assertEquals(listOf("dismissed:OnDismissManual"), events)
        assertNull(standalonePlayer())
    }

    @Test
    fun aChapterLeftBehindIsRestoredWhenItsStoryComesBack() {
        JOINStories.startPlayer(activity, "fp-player", listener = listener)
        awaitMain { "loaded" in events }
        val player = standalonePlayer()!!
        val page = player.getContentPlayer(0)!!
        tap(page, 0.8f)
        // Two taps forward leave fp-s1 on chapter 2, its last.
        tap(page, 0.8f)
        // Two pages on, the first page gives its player back and keeps its chapter.
        player.viewPager.currentItem = 1
        awaitMain { player.currentPosition == 1 }
        player.viewPager.currentItem = 2
        val s1 = player.stories[0].id
        // Polled, since no state is saved until the page two away gives its player back.
        awaitMain { player.getPlaybackState(s1) != null }
        assertEquals(2, player.getPlaybackState(s1)!!.chapterIndex)

        player.viewPager.currentItem = 0
        awaitMain { player.currentPosition == 0 }
        val progress = player.getContentPlayer(0)!!.children.filterIsInstance<SegmentedProgressView>().single()
        // Back on page 0, the progress view again shows chapter 2 from the saved state.
        assertEquals(2, progress.getLastChapterIndex())
    }

    /**
     * Counts dismissals and opening failures, and records each reported story id in order; the
     * rest of the callbacks are ignored.
     */
    private inner class RecordingTrigger : BaseTriggerListener {
        val positions = CopyOnWriteArrayList<String>()
        var dismissed = 0
        var failed = 0
        override fun notifyIsLoaded() = Unit
        override fun updatePosition(storyId: String) { positions += storyId }
        override fun contentViewed(storyId: String, position: Int) = Unit
        override fun stopLoader() = Unit
        override fun onPlayerDismissCompleted() { dismissed++ }
        override fun onPlayerOpeningFailed() { failed++ }
    }

    private fun hiddenPlayer(trigger: BaseTriggerListener): FeedPlayer {
        JOINStories.initPlayer(activity)
        // The trigger and host listeners are set before any startPlayer call, so the first load's
        // callbacks reach them.
        return activity.findViewById<FeedPlayer>(R.id.join_feed_player).also {
            it.triggerListener = trigger
            it.joinListener = listener
        }
    }

    /**
     * The latest event of that type, since a type can be sent more than once.
     */
    private fun sent(type: String) = analytics.widgetEvents.lastOrNull { it["event_type"] == type }

    private fun content(): ViewGroup = activity.findViewById(android.R.id.content)

    /** The vertical player may sit in the activity or in a dialog of its own. */
    private fun verticalPlayers(): List<JOINVerticalPlayerView> {
        // Depth-first walk yielding the view itself, then each child's subtree.
        fun View.tree(): Sequence<View> =
            sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() } ?: emptySequence())
        // Only the most recent dialog is searched.
        return listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView)
            .flatMap { it.tree() }
            .filterIsInstance<JOINVerticalPlayerView>()
    }

    /**
     * Null once the standalone player has been closed.
     */
    private fun standalonePlayer(): FeedPlayer? = content().findViewWithTag("join_player_standalone_tag")

    /** A single tap at [fraction] of the page's width, half-way down. */
    private fun tap(page: ContentPlayer, fraction: Float) {
        val x = page.width * fraction
        val y = page.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down and up 50 ms apart at one point, well under the long-press timeout, with no meta
        // state.
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Runs what the tap posted, so the chapter change is applied before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and its clock) until [condition] holds; the fetch runs on IO threads. */
    private fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                // Ten seconds or more fails with the events so far in the message; shorter
                // timeouts just return, serving as a fixed wait.
                if (timeoutMs >= 10_000) throw AssertionError("timed out; events=$events")
                return
            }
            // idleFor advances Robolectric's clock by 50 ms and runs what falls due, so delayed
            // posts progress; the sleep gives IO threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * The video URL points at /fp-video/ and the cover at /media/, which goes to the previous
         * dispatcher; interactions, when given, must start with a comma, as they are appended
         * after the chapters array.
         */
        private fun story(id: String, date: Int, chapters: String, interactions: String = "") =
            """{"_id":"$id","lastPublishDate":$date,"title":"$id","containersLabel":"$id",""" +
                """"url":"${TriggerTestServer.server.url("/fp-video/$id.mp4")}","hasSound":true,""" +
                """"coverObjects":{"url":"${TriggerTestServer.server.url("/media/$id.png")}","types":["image"]},""" +
                """"chapters":[$chapters]$interactions}"""

        private fun chapters(vararg bounds: Int) =
            bounds.toList().zipWithNext().joinToString(",") { (s, e) -> """{"timing":{"start":$s,"end":$e}}""" }

        /**
         * Three stories with publish dates 1 to 3: fp-s1 with three chapters, fp-s2 with one
         * chapter and the CTA, fp-s3 with two.
         */
        val CONTAINER = """{"_id":"w-fp","version":"1","playerType":"horizontal","stories":[""" +
            story("fp-s1", 1, chapters(0, 5, 10, 15)) + "," +
            story(
                "fp-s2", 2, chapters(0, 10),
                ""","interactions":[{"id":"ia-cta","type":"cta","timing":{"start":0,"end":10},""" +
                    """"position":{"left":88,"top":300,"width":200,"height":48},"data":{"color":[255,255,255,1],""" +
                    """"textColor":[20,20,20,1],"href":"https://example.com/offer","text":"See the offer","shape":"pill"}}]""",
            ) + "," +
            story("fp-s3", 3, chapters(0, 5, 10)) + "]}"
    }
}
