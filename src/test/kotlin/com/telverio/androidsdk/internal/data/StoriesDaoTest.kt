/*
 * Checks StoriesDao on a named Room database file: per-alias replace and clear, rollback of a
 * replace whose check throws, the stored schema surviving a reopen, and a story listed by two
 * aliases. Every story is built by one helper with widget w, differing only in id and title.
 */
package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoriesDaoTest {
    private fun story(id: String) = StoryEntity(
        id = id, storyVersion = "1", widgetId = "w", analyticsId = id, lastPublishDate = 1, url = "",
        title = id, label = "", thumbnail = "", poster = "", coverType = "", chapters = emptyList(),
        interactions = emptyList(), hasSound = false, hasSubtitles = false,
    )

    private val widget = WidgetEntity(id = "w", widgetVersion = "1", alias = "a", slotsMatched = emptyList())

    @Test fun replaceAndClearTouchOnlyTheirAlias() = runBlocking {
        // This is a var so the same file can be reopened into it later.
        var database = openDatabase("dao-test.db")
        val dao = database.storiesDao()
        dao.replaceStoriesForAlias("A", widget, listOf(story("a1"), story("a2")))
        dao.replaceStoriesForAlias("B", widget, listOf(story("b1")))
        // The second replace for A leaves only a3, and B's b1 is untouched.
        dao.replaceStoriesForAlias("A", widget, listOf(story("a3")))
        assertEquals(listOf("a3"), dao.getStories("A").map { it.id })

        // A writer found stale after its writes aborts the transaction, and nothing of it is kept.
        var checks = 0
        val stale = runCatching {
            // The check counts its calls and throws on the second, so the first check passes and
            // the failure comes later in the same replace. Afterwards a4 must be absent and a3
            // still present.
            dao.replaceStoriesForAlias("A", widget, listOf(story("a4"))) { if (++checks == 2) error("stale") }
        }
        assertTrue(stale.isFailure)
        assertEquals(listOf("a3"), dao.getStories("A").map { it.id })

        dao.clearStoriesForAlias("A")
        assertEquals(emptyList<StoryEntity>(), dao.getStories("A"))
        assertEquals(1, dao.count())

        // Reopening checks the stored schema against the entities.
        database.close()
        database = openDatabase("dao-test.db")
        assertEquals(listOf("b1"), database.storiesDao().getStories("B").map { it.id })
        // The lookup goes by the widget entity's own alias "a", not by the "A" or "B" passed to
        // replace.
        assertEquals(widget, database.storiesDao().getLatestWidgetByAlias("a"))

        // A story two aliases list stays with the other alias when one of them drops it.
        database.storiesDao().replaceStoriesForAlias("C", widget, listOf(story("shared")))
        database.storiesDao().replaceStoriesForAlias("D", widget, listOf(story("shared")))
        // Replacing C with an empty list is what removes C's listing. The assertion shows the
        // shared story row is not deleted while D still lists it.
        database.storiesDao().replaceStoriesForAlias("C", widget, emptyList())
        assertEquals(listOf("shared"), database.storiesDao().getStories("D").map { it.id })
        database.close()
    }
}
