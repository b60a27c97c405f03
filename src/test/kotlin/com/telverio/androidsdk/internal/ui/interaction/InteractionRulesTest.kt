/*
 * Checks the poll, quiz and shopping rules that the interaction views rest on. Some tests call the
 * vote-merging extensions directly on lists of OptionResponse. Others drive an InteractionStage
 * against InteractionTestServer and wait until the recorded callbacks or the rows' percentage
 * texts reach the expected state. Failures are provoked with "down-" ids, which the server answers
 * with 503.
 */
package com.telverio.androidsdk.internal.ui.interaction

import android.os.Looper
import com.telverio.androidsdk.internal.data.model.OptionResponse
import com.telverio.androidsdk.internal.ui.interaction.poll.PollAnswerView
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.poll.mergeWithLocalVote
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView
import com.telverio.androidsdk.internal.ui.interaction.poll.withOptimisticVote
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingListView
import com.telverio.androidsdk.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InteractionRulesTest {

    @Test
    fun localVoteCountsOnceAndSurvivesAServerThatHasNotCountedItYet() {
        // Judging by the assertion, the 3 is the option count: an empty list grows to three
        // zero-count entries, and the vote adds one to index 1.
        val local = emptyList<OptionResponse>().withOptimisticVote(1, 3)
        assertEquals(listOf(0, 1, 0), local.map { it.count })
        // A repeated tap on the same option adds no second vote.
        assertEquals(local, local.withOptimisticVote(1, 3))

        // The server missed the vote and lacks option 2: the higher count wins, gaps are filled,
        // and only the voted option stays selected.
        val remote = listOf(OptionResponse(0, true, 4, "a"), OptionResponse(1, false, 0, "b"))
        // Traced by index: option 0 keeps the remote 4 over the local 0, option 1 takes the local
        // 1 over the remote 0, and option 2, absent remotely, comes in from the local list with 0.
        // The remote list's selected=true on option 0 does not survive.
        val merged = remote.mergeWithLocalVote(local, 1, 3)
        assertEquals(listOf(4, 1, 0), merged.map { it.count })
        assertEquals(listOf(false, true, false), merged.map { it.selected })
    }

    @Test
    fun failedVoteIsReportedWithItsCodeAndTheAnswerIsKept() {
        val stage = InteractionStage(InteractionTestServer.hostActivity())
        // Both ids start with "down-", so every vote and result request for them gets a 503 from
        // the test server.
        stage.show(InteractionJson.binaryPoll("down-binary"), InteractionJson.multiplePoll("down-multiple"))
        val (binary, multiple) = stage.views<BinaryPollView>().single() to stage.views<MultiplePollView>().single()

        binary.findAll<PollAnswerView>()[0].performClick()
        multiple.findAll<PollAnswerView>()[1].performClick()
        // The multiple poll's pollError takes the answer's index, and a vote that failed is no answer.
        waitUntil { "binaryPollError 503" in stage.calls && "multiplePollError 1" in stage.calls }
        assertFalse(stage.calls.any { it.startsWith("multiplePollAnswered") })
        // The binary poll's index counts from 1, so row 0 gives 1 (in the jobs test, row 1 gives
        // 2). The multiple poll's counts from 0, so row 1 gives 1. Both keep the tap even though
        // the vote failed.
        assertEquals(1, binary.indexSelected)
        assertEquals(1, multiple.indexSelected)
    }

    @Test
    fun wholePercentagesOfAMultiplePollAddUpToAHundred() {
        // The array is seeded before any request for this id, so the server's getOrPut keeps it
        // and has a slot for each of the three rows.
        InteractionTestServer.votes["t-fifths"] = intArrayOf(3, 1, 0)
        val stage = InteractionStage(InteractionTestServer.hostActivity())
        stage.show(InteractionJson.multiplePoll("t-fifths"))
        val rows = stage.views<PollAnswerView>()

        // Row 0 posts option_selected 1, so the server raises the first count from 3 to 4 before
        // answering.
        rows[0].performClick()
        // 4 and 1 votes of 5: the second row, rounded up, once showed 21%.
        waitUntil { rows.map { it.percentageResponse.text.toString() } == listOf("80%", "20%", "0%") }
    }

    @Test
    fun aProductListReportsTheProductItShowsFirst() {
        val stage = InteractionStage(InteractionTestServer.hostActivity())
        stage.show(InteractionJson.redirectList("t-list"))
        val list = stage.views<ShoppingListView>().single()
        // Runs the work queued on the main looper, so the list has settled on its shown product
        // before data is read. The expected product is the first of redirectList's two.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("p-shoe", list.data.id)
    }
}
