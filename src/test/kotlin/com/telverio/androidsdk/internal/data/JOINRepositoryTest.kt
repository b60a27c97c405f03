/*
 * Drives JOINRepository against a MockWebServer and a Room database that setUp opens for each test
 * and tearDown closes along with the server. Each repository() call makes a new instance for team1
 * with API key key1 and a French request context. All instances in a test share one database and
 * DataStore, so a second instance reads what the first stored. The tests cover the shape of the
 * container request and its parsing, read state across refetches, falling back to stored stories
 * on errors, answers sent only once, and the key of the last-update time.
 */
package com.telverio.androidsdk.internal.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import com.telverio.androidsdk.internal.data.local.JOINDatabase
import com.telverio.androidsdk.internal.data.local.JOINLocalRepository
import com.telverio.androidsdk.internal.data.local.LastUpdateDateTimeMapFlow
import com.telverio.androidsdk.internal.data.local.lastUpdateDateTimeEdit
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JOINRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()
    private lateinit var database: JOINDatabase
    private lateinit var local: JOINLocalRepository

    @Before fun setUp() {
        database = openDatabase("repository-test.db")
        local = localRepository(database, tmp.root)
    }

    @After fun tearDown() {
        database.close()
        server.shutdown()
    }

    /** A fresh repository has no session snapshot, so a non-forced fetch reads Room. */
    private fun repository() = JOINRepository(
        remote = remoteRepository(server),
        local = local,
        refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        requestContextProvider = { teamId -> StoryRequestContext.capture(teamId, Locale.FRANCE) },
    ).apply { setRuntimeConfiguration("team1", "key1") }

    @Test fun fetchStoresTheContainerInRoomAndReadsItBack() = runBlocking {
        server.enqueue(MockResponse().setBody(CONTAINER))
        // The custom parameter k goes out as the wcp_k query parameter. The EUR currency comes
        // from the Locale.FRANCE context that repository() supplies.
        val fetched = repository().fetchStories("bubbles", force = true, customParameters = mapOf("k" to "v"))

        val request = server.takeRequest()
        assertEquals("/teams/team1/containers/bubbles", request.requestUrl!!.encodedPath)
        assertEquals("key1", request.getHeader("x-api-key"))
        assertEquals("v", request.requestUrl!!.queryParameter("wcp_k"))
        assertEquals("EUR", request.requestUrl!!.queryParameter("currency_code"))
        // Parsing of CONTAINER: each _id becomes the analyticsId s1 or s2, the cover type is mp4
        // from the types webm and mp4, and cropCss's object-position gives "top". The timing with
        // start 0 and end 4.5 becomes the pair 0f to 4.5f, and the binaryPoll interaction becomes
        // a BinaryPollInteraction.
        val stories = fetched.data!!
        assertEquals(listOf("s1", "s2"), stories.map { it.analyticsId })
        with(stories[0]) {
            assertEquals("mp4", coverType)
            assertEquals("top", cropCss?.objectPosition)
            assertEquals(listOf(0f to 4.5f), chapters)
            assertTrue(interactions.single() is BinaryPollInteraction)
        }

        // This is a second, new instance, and no response is queued for it. Equality with the
        // first result shows that what Room stored reads back unchanged.
        val stored = repository().fetchStories("bubbles", force = false, customParameters = mapOf("k" to "v"))
        assertEquals(stories, stored.data)
        val widget = local.getWidget(stories[0].widgetId)!!
        assertEquals("bubbles", widget.alias)
        // The widget row keeps the alias, borderColors [[1,2,3]], and the onePerStory ids taken
        // from flowCarouselBubbleModes.
        assertEquals(listOf(listOf(1, 2, 3)), widget.borderColors)
        assertEquals(listOf("f2"), widget.onePerStoryFlowIds)
    }

    @Test fun viewedStoryStaysReadWhenTheContainerIsFetchedAgain() = runBlocking {
        val repository = repository()
        server.enqueue(MockResponse().setBody(CONTAINER))
        val first = repository.fetchStories("bubbles", force = true).data!![0]
        // The viewed key joins the story id and its lastPublishDate with an underscore, giving
        // "s1_100" for the first story. The refetch must not reset it, while s2 stays unread.
        repository.saveContentViewed("${first.id}_${first.lastPublishDate}")

        server.enqueue(MockResponse().setBody(CONTAINER))
        val again = repository.fetchStories("bubbles", force = true).data!!
        assertEquals(listOf(true, false), again.map { it.isRead })
    }

    @Test fun networkErrorsFallBackToTheStoredStories() = runBlocking {
        val repository = repository()
        server.enqueue(MockResponse().setBody(CONTAINER))
        repository.fetchStories("bubbles", force = true)

        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"down"}"""))
        // The 500 response yields an Error with code 500 and the message "down" from the body's
        // message field. Its data still holds the two stories the first fetch stored.
        val failed = repository.fetchStories("bubbles", force = true)
        assertTrue(failed is Resource.Error)
        assertEquals(500, failed.code)
        assertEquals("down", failed.message)
        assertEquals(2, failed.data!!.size)

        // A standalone widget whose container is gone keeps showing what it had.
        server.enqueue(MockResponse().setResponseCode(404))
        val gone = repository.fetchStandaloneStories("bubbles")
        assertTrue(gone is Resource.Success)
        assertEquals(2, gone.data!!.size)
        // Alias "other" has nothing stored, so the same 404 becomes an Error instead of a Success.
        server.enqueue(MockResponse().setResponseCode(404))
        assertTrue(repository.fetchStandaloneStories("other") is Resource.Error)
    }

    @Test fun answersAreKeptAndSentOnce() = runBlocking {
        val repository = repository()
        val errors = mutableListOf<Int>()
        // Only one response is queued. The first answer to p1 gets the 500 and reports it through
        // its callback. The second answer sends no request, so the count stays 1, and the stored
        // index stays 2 even though the send failed.
        server.enqueue(MockResponse().setResponseCode(500))
        repository.sendPollResponse("p1", 2) { code, _ -> errors += code }
        repository.sendPollResponse("p1", 0) { code, _ -> errors += code }
        assertEquals(listOf(500), errors)
        assertEquals(1, server.requestCount)
        // The posted body holds only the selected index.
        assertEquals("""{"option_selected":2}""", server.takeRequest().body.readUtf8())
        assertEquals(2, repository.getMyAnswerIndex("p1"))

        server.enqueue(MockResponse())
        // The quiz answer is kept under q1, and getMyAnswer returns its text "answer-b".
        repository.sendQuizResponse("answer-b", 1, "q1") { code, _ -> errors += code }
        assertTrue(repository.isAnsweredInteraction("q1"))
        assertEquals("answer-b", repository.getMyAnswer("q1"))
    }

    /** The 15-day clean-up reads the last update time under the key its writers use. */
    @Test fun theLastUpdateTimeIsReadUnderTheKeyItIsWrittenWith() = runBlocking {
        // A separate store in a new folder is used because two active DataStore instances may not
        // share one file, and setUp already made one in the root.
        val store = PreferenceDataStoreFactory.create { File(tmp.newFolder(), "join_local.preferences_pb") }
        val local = JOINLocalRepository(database.storiesDao(), store)
        // The value is written through the writers' own edit and read both through the repository
        // and through the flow. Equal values show that both read the key it was written under.
        store.edit(lastUpdateDateTimeEdit())
        val written = local.lastUpdateDateTime()
        assertTrue(written > 0)
        assertEquals(written, LastUpdateDateTimeMapFlow(store.data).first())
    }

    private companion object {
        /**
         * The first story fills in cover, crop, poster, chapter and interaction fields. The second
         * has only _id and lastPublishDate and must still parse, and the top-level "unknown" key
         * must be ignored.
         */
        val CONTAINER = """
            {"_id":"w1","version":"7","enableRead":true,"borderColors":[[1,2,3]],"slotsMatched":["s"],
             "flowCarouselBubbleModes":{"onePerStory":["f2"]},"unknown":1,
             "stories":[
              {"_id":"s1","flowId":"f1","lastPublishDate":100,"title":"One","containersLabel":"L",
               "coverObjects":{"url":"https://cdn.test/c1.mp4","types":["webm","mp4"],
                 "cropCss":{"transform":"scale(2)","object-position":"top"}},
               "postersPath":{"firstFrame":"https://cdn.test/p1.jpg"},
               "chapters":[{"timing":{"start":0,"end":4.5}}],
               "interactions":[{"id":"i1","type":"binaryPoll","data":{"color":[1.0]}}],"hasSound":true},
              {"_id":"s2","lastPublishDate":200}
             ]}
        """.trimIndent()
    }
}
