package com.telverio.androidsdk.internal.ui.interaction

import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.widget.Button
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView
import com.telverio.androidsdk.internal.ui.interaction.poll.PollAnswerView
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.quiz.AnswerView
import com.telverio.androidsdk.internal.ui.interaction.quiz.QuizView
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingItemView
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingListView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ActionShoppingButton
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.AddToCartPopupView
import com.telverio.androidsdk.ui.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Each interaction as a story shows it: built by InteractionRenderer, tapped, and answered through
 * the SDK's view model against the test server. CTA and shopping go through the vertical player
 * an app opens, since their outcome is a call of the app's JOINStoriesListener.
 */
@RunWith(RobolectricTestRunner::class)
class InteractionJobsTest {
    private val stage by lazy { InteractionStage(InteractionTestServer.hostActivity()) }

    @Test
    fun binaryPollVoteIsSentAndTheResultsComeBackAndStay() {
        InteractionTestServer.votes["t-binary"] = intArrayOf(3, 0)
        stage.show(InteractionJson.binaryPoll("t-binary"))
        val options = stage.views<PollAnswerView>()
        assertEquals(listOf("Cats", "Dogs"), options.map { it.choiceTextView.text.toString() })

        options[1].performClick()
        // Three earlier votes for cats and this one, whether the server counted it before or
        // after the results were fetched.
        val votePath = "/interactions/t-binary/trash/not-useful"
        waitUntil {
            options.map { it.percentageResponse.text.toString() } == listOf("75%", "25%") &&
                InteractionTestServer.posted(votePath).isNotEmpty()
        }
        val vote = InteractionTestServer.posted(votePath).single()
        assertEquals("""{"option_selected":2}""", vote.body.readUtf8())
        assertEquals(listOf("binaryPollAnswered 2/2", "binaryPollCompleted 2/2"), stage.calls)
        assertTrue("4 votes" in stage.views<BinaryPollView>().single().texts())

        // Shown again, the poll takes the answer from local state.
        stage.show(InteractionJson.binaryPoll("t-binary"))
        val again = stage.views<BinaryPollView>().single()
        waitUntil { again.indexSelected == 2 && "25%" in again.texts() }
    }

    @Test
    fun multiplePollVoteIsSentAndThePercentagesComeFromTheServer() {
        InteractionTestServer.votes["t-multiple"] = intArrayOf(1, 1, 0)
        stage.show(InteractionJson.multiplePoll("t-multiple"))
        val rows = stage.views<PollAnswerView>()

        rows[2].performClick()
        // Odd rows round up, even rows down, so the three thirds add up to 100.
        val votePath = "/interactions/t-multiple/trash/not-useful"
        waitUntil {
            rows.map { it.percentageResponse.text.toString() } == listOf("33%", "34%", "33%") &&
                InteractionTestServer.posted(votePath).isNotEmpty()
        }
        val vote = InteractionTestServer.posted(votePath).single()
        assertEquals("""{"option_selected":3}""", vote.body.readUtf8())
        assertTrue("multiplePollAnswered 2/1" in stage.calls)
        waitUntil { "3 votes" in stage.canvas.texts() }
    }

    @Test
    fun quizShowsRightAndWrongAndKeepsTheFirstAnswer() {
        stage.show(InteractionJson.quiz("t-quiz"))
        val rows = stage.views<AnswerView>()
        assertEquals(listOf("A", "Lyon", "B", "Paris", "C", "Nice"), rows.flatMap { it.texts() })

        rows[0].performClick()
        waitUntil { "quizCompleted" in stage.calls }
        // The answer's index and the right answer's.
        assertEquals(listOf("quizAnswered 0/1", "quizCompleted"), stage.calls)
        assertQuizResult(rows)

        // A second tap changes nothing; shown again, the quiz paints the answer kept.
        rows[1].performClick()
        stage.show(InteractionJson.quiz("t-quiz"))
        val quiz = stage.views<QuizView>().single()
        waitUntil { quiz.asAnswered == false }
        assertQuizResult(quiz.findAll())
        assertEquals(2, stage.calls.size)
    }

    private fun assertQuizResult(rows: List<AnswerView>) {
        fun fill(row: AnswerView) = (row.background as GradientDrawable).color!!.defaultColor
        assertEquals("#CCC62828".toColorInt(), fill(rows[0]))
        assertEquals("#CC2E7D32".toColorInt(), fill(rows[1]))
        assertEquals(0.6f, rows[2].alpha)
    }

    @Test
    fun replyIsPostedToItsForm() {
        stage.show(InteractionJson.reply("t-reply"))
        val reply = stage.views<ReplyView>().single()
        reply.answerEditText.setText("  A film about cats ")
        reply.sendButton.performClick()

        waitUntil { InteractionTestServer.posted("/form-responses/").isNotEmpty() }
        val post = InteractionTestServer.posted("/form-responses/").single()
        assertEquals("t-reply", post.requestUrl!!.queryParameter("form_id"))
        // The part named "value" holds the trimmed answer.
        val body = post.body.readUtf8()
        assertTrue(body, "name=\"value\"" in body && "\r\n\r\nA film about cats\r\n" in body)
        assertEquals(listOf("replyCompleted A film about cats"), stage.calls)
        assertTrue(reply.thankYouTextView.isVisible)
    }

    @Test
    fun anEmailReplyIsATextFieldThatRefusesAnythingButAnAddress() {
        stage.show(InteractionJson.reply("t-email", type = "email"))
        val reply = stage.views<ReplyView>().single()
        // Without the text class a soft keyboard cannot type into the field.
        assertEquals(InputType.TYPE_CLASS_TEXT, reply.answerEditText.inputType and InputType.TYPE_MASK_CLASS)

        reply.answerEditText.setText("cats")
        reply.sendButton.performClick()
        assertEquals(emptyList<String>(), stage.calls)
    }

    @Test
    fun ctaLinkGoesToTheAppListener() {
        val activity = InteractionTestServer.hostActivity()
        val app = AppRecorder()
        JOINStories.showVerticalPlayer(activity, "interact-cta", listener = app)
        val cta = awaitInPlayer<CtaView>()
        assertEquals("See the offer", cta.labelTextView.text.toString())

        cta.performClick()
        assertEquals(listOf("link https://example.com/offer"), app.calls)
        JOINStories.dismissPlayer(activity)
    }

    @Test
    fun shoppingAddsToTheAppCartThenOpensTheCart() {
        val activity = InteractionTestServer.hostActivity()
        val app = AppRecorder()
        JOINStories.showVerticalPlayer(activity, "interact-shop", listener = app)
        val item = awaitInPlayer<ShoppingItemView>()
        assertTrue("Running shoe" in item.texts())

        // The product's button opens the sheet, whose button asks the app to add the variant.
        item.findAll<ActionShoppingButton>().single().performClick()
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        decor.findViewById<ActionShoppingButton>(R.id.addToCartButton).performClick()
        assertEquals(listOf("addToCart o-shoe-40"), app.calls)

        // The app accepted: the popup shows the product, and "See cart" hands over to the app.
        val popup = decor.findAll<AddToCartPopupView>().single()
        assertTrue("Running shoe" in popup.texts())
        popup.findViewById<Button>(R.id.seeCartButton).performClick()
        assertEquals(listOf("addToCart o-shoe-40", "seeToCart"), app.calls)
        assertNull(popup.parent)
        JOINStories.dismissPlayer(activity)
    }

    @Test
    fun redirectProductGoesToTheAppWithTheTappedProductsId() {
        val activity = InteractionTestServer.hostActivity()
        val app = AppRecorder()
        JOINStories.showVerticalPlayer(activity, "interact-redirect", listener = app)
        // Shown as the video reaching the interaction would show it, so the list lays out both.
        val list = awaitInPlayer<ShoppingListView>().apply { isVisible = true }
        waitUntil { list.findAll<ShoppingItemView>().size == 2 }

        // The bag was bound last; the shoe is tapped.
        list.findAll<ShoppingItemView>().single { "Running shoe" in it.texts() }
            .findAll<ActionShoppingButton>().single().performClick()
        assertEquals(listOf("shoppingRedirect p-shoe"), app.calls)
        JOINStories.dismissPlayer(activity)
    }

    private inline fun <reified T : android.view.View> awaitInPlayer(): T {
        var found: T? = null
        waitUntil {
            found = ShadowDialog.getLatestDialog()?.window?.decorView?.findAll<T>()?.singleOrNull()
            found != null
        }
        return found!!
    }

    /** What the app's listener is told; it accepts every cart request. */
    private class AppRecorder : JOINStoriesListener {
        val calls = CopyOnWriteArrayList<String>()
        override fun onContentLinkClick(link: String): Boolean {
            calls += "link $link"
            return true
        }
        override fun addToCart(offerId: String, onResult: (Boolean) -> Unit) {
            calls += "addToCart $offerId"
            onResult(true)
        }
        override fun seeToCart() {
            calls += "seeToCart"
        }
        override fun shoppingRedirect(offerId: String) {
            calls += "shoppingRedirect $offerId"
        }
    }
}
