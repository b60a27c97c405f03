/*
 * Renders a two-option poll inside a rounded card: the title, a horizontal row of two
 * PollAnswerView options built from text or emoji data, and an optional vote count. addTextPolls
 * or addEmojiPoll rebuild the rows and reset the answer. A tap is only reported through
 * onClickBinaryPoll; the answer comes back through displayResult for a fresh vote or
 * syncPollResponse for a stored one. Both paths mark the chosen row and disable taps. The options
 * list of counts is shared state: it is emptied on each rebuild, refilled from the local vote and
 * the fetched results, and read by displayPercentage and displayVote.
 */
package com.telverio.androidsdk.internal.ui.interaction.poll.binary

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.data.model.Font
import com.telverio.androidsdk.internal.data.model.OptionResponse
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.interaction.InteractionScaleSpec
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle
import com.telverio.androidsdk.internal.ui.interaction.getColor
import com.telverio.androidsdk.internal.ui.interaction.getStyle
import com.telverio.androidsdk.internal.ui.interaction.poll.PollAnswerView
import com.telverio.androidsdk.internal.ui.interaction.poll.mergeWithLocalVote
import com.telverio.androidsdk.internal.ui.interaction.poll.withOptimisticVote
import com.telverio.androidsdk.internal.ui.interaction.setTextColorMode
import com.telverio.androidsdk.internal.ui.interaction.toEmoji
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * A two-option poll, with text or emoji options side by side under the title.
 *
 * Options are numbered by position, 1 and 2 (value1/value2, emoji1/emoji2), which is also how the
 * vote is sent and stored; the results list counts from 0, so option `n` is result `n - 1`.
 */
internal class BinaryPollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : InteractionView(context, attrs, defStyleAttr) {

    /**
     * Both get the chosen position and the number of options, 2.
     */
    internal var pollAnswered: (Int, Int) -> Unit = { _, _ -> }
    /**
     * Called right after pollAnswered in displayResult with the same arguments; syncPollResponse
     * calls neither.
     */
    internal var pollCompleted: (Int, Int) -> Unit = { _, _ -> }
    /**
     * A tap on an option, with its position; the selection listener decides whether it counts.
     */
    internal var onClickBinaryPoll: (Int) -> Unit = { }
    /**
     * Handed to Font.getStyle only while addOptions builds text rows, so it must be set before
     * addTextPolls to affect them; emoji rows never read it.
     */
    internal var playerInteractionFont: Typeface? = null
    /**
     * The position of the answer, null until the poll is answered.
     */
    internal var indexSelected: Int? = null

    /**
     * Reference size that titleTextSizeSp passes to scaledTextSizeForDesignSize.
     */
    private val titleSizingSpec = InteractionScaleSpec(baselineWidth = 300f, baselineHeight = 190f)
    /**
     * Vote counts per option, indexed from 0 as the results are; empty after each rebuild until a
     * vote or fetched results fill it.
     */
    private val options = mutableListOf<OptionResponse>()
    /**
     * Copied from the data on each rebuild; displayVote shows or hides the count line from it.
     */
    private var showTotalVotes = false

    /**
     * Outer card filling this view; it starts transparent and takes the data's colour in
     * addOptions.
     */
    private val cardLayout = CardView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        radius = 16.getDp().toFloat()
        applyInteractionSurfaceStyle()
        setCardBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Its text is read into each row's accessibility label when the rows are built, so it needs to
     * be set before addTextPolls or addEmojiPoll.
     */
    internal val titleTextView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        gravity = Gravity.CENTER
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.BLACK)
    }

    /**
     * Height 0 with weight 1 in the vertical column, so the options take whatever height the title
     * and vote count leave.
     */
    private val optionsLayout = LinearLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = 12.getDp()
        }
        orientation = LinearLayout.HORIZONTAL
    }

    /**
     * Right-aligned under the options and hidden until displayVote runs.
     */
    private val voteCount = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END
            topMargin = 4.getDp()
        }
        textSize = 12f
        maxLines = 1
        visibility = GONE
    }

    init {
        // Starts hidden; no method of this class sets it visible.
        visibility = GONE
        // One 12 dp inset on all four sides of the inner column.
        val inset = 12.getDp()
        cardLayout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(inset, inset, inset, inset)
            addView(titleTextView)
            addView(optionsLayout)
            addView(voteCount)
        })
        addView(cardLayout)
    }

    internal fun titleTextSizeSp(baseFontSize: Float): Float =
        scaledTextSizeForDesignSize(baseFontSize, titleSizingSpec, 12f, baseFontSize)

    /**
     * A missing text gives a null label, which still creates a row with empty text; the font size
     * falls back to 16 sp when the font gives none.
     */
    internal fun addTextPolls(data: BinaryPollInteractionData) {
        val textValues = data.values?.textValues
        addOptions(
            data,
            listOf(textValues?.value1?.text, textValues?.value2?.text),
            textValues?.font,
            textValues?.color,
            textValues?.font?.fontSize?.toFloat() ?: 16f
        )
    }

    /**
     * Emoji rows use a fixed 32 sp, with no font and no colour list, so their text colour follows
     * the background mode.
     */
    internal fun addEmojiPoll(data: BinaryPollInteractionData) {
        val emojiValues = data.values?.emojiValues
        addOptions(
            data,
            listOf(emojiValues?.emoji1?.emojiName?.toEmoji(), emojiValues?.emoji2?.emojiName?.toEmoji()),
            null,
            null,
            32f
        )
    }

    /**
     * The renderer gives this poll no card colour, so the view applies the data's own.
     */
    private fun addOptions(
        data: BinaryPollInteractionData,
        labels: List<String?>,
        font: Font?,
        textColor: List<Float?>?,
        textSizeSp: Float,
    ) {
        // Dropping the old rows, counts and answer keeps a reused view from showing a previous
        // poll's state.
        optionsLayout.removeAllViews()
        options.clear()
        indexSelected = null
        showTotalVotes = data.showTotalVotes
        cardLayout.setCardBackgroundColor(data.color.getColor())
        // Same translucent fills as the multiple poll's answers.
        val optionColor = if (data.backgroundMode == "light") {
            // Alpha 51 of 255 is a 20% tint: black on a "light" background, white for any other
            // mode value.
            ColorUtils.setAlphaComponent(Color.BLACK, 51)
        } else {
            ColorUtils.setAlphaComponent(Color.WHITE, 51)
        }
        // Both callers pass two labels, so two rows are built; position starts at 1 as the votes
        // are numbered.
        labels.forEachIndexed { index, label ->
            val position = index + 1
            optionsLayout.addView(PollAnswerView(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    // Only the second row gets a start margin, leaving an 8 dp gap between the
                    // two.
                    marginStart = if (index == 0) 0 else 8.getDp()
                }
                radius = 8.getDp().toFloat()
                choiceTextView.text = label
                choiceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                choiceTextView.typeface = font?.getStyle(playerInteractionFont)
                // With a colour list both texts take it; without one only the choice text follows
                // the background mode and the percentage keeps its default colour.
                textColor?.let {
                    choiceTextView.setTextColor(it.getColor())
                    percentageResponse.setTextColor(it.getColor())
                } ?: choiceTextView.setTextColorMode(data.backgroundMode)
                // A title "Cats or dogs?" and label "Cats" give "Cats or dogs?. Cats"; a null
                // label leaves only the title and separator.
                setA11yLabel("${titleTextView.text}. ${label.orEmpty()}")
                // The result bar and the row's card get the same translucent tint.
                setColor(optionColor)
                setCardBackgroundColor(optionColor)
                // Each row captures its own position, so the callback gets 1 or 2; nothing is
                // marked here.
                setOnClickListener { onClickBinaryPoll(position) }
            })
        }
        // The count line follows the background mode even when a colour list is given.
        voteCount.setTextColorMode(data.backgroundMode)
    }

    /**
     * Shows the answer at once, counted locally, and, with percentages on, the results fetched
     * from the server merged with that local vote, since the server may not have counted it yet.
     */
    internal fun displayResult(showPercentage: Boolean, interactionId: String, index: Int) {
        indexSelected = index
        markAnswer(index)
        // Counts are indexed from 0, so answer 2 updates result 1.
        val counted = options.withOptimisticVote(index - 1, OPTION_COUNT)
        options.clear()
        options.addAll(counted)
        // The count shows at once from the local tally, before any server result.
        displayVote()
        if (showPercentage) loadResults(interactionId, index)
        // Each call fires both callbacks once, so calling it again reports the vote again.
        pollAnswered(index, OPTION_COUNT)
        pollCompleted(index, OPTION_COUNT)
    }

    /**
     * Restores an answer given earlier, for instance in a previous session, from the local state.
     */
    internal fun syncPollResponse(interactionId: String, showPercentageAnswers: Boolean) {
        // The view-model checks are suspend calls, so they run in a coroutine on mainLocalScope
        // and the views are changed there after they return.
        JOINGraph.mainLocalScope.launch {
            if (!viewModel.isAnsweredInteraction(interactionId)) return@launch
            // Returns quietly when no answer is stored; unlike displayResult it neither adds a
            // local vote to the counts nor fires the callbacks.
            val index = viewModel.getMyAnswerIndex(interactionId) ?: return@launch
            indexSelected = index
            markAnswer(index)
            if (showPercentageAnswers) loadResults(interactionId, index)
        }
    }

    private fun loadResults(interactionId: String, index: Int) {
        // The request carries the 0-based index; in the callback the server counts are merged with
        // a copy of the current local counts, replace them, and both percentage and count are
        // redrawn.
        viewModel.fetchPollResponse(interactionId, index - 1) { response ->
            val merged = response.options.mergeWithLocalVote(options.toList(), index - 1, OPTION_COUNT)
            options.clear()
            options.addAll(merged)
            displayPercentage()
            displayVote()
        }
    }

    /**
     * Taps stop once the poll holds an answer.
     */
    private fun markAnswer(index: Int) {
        // Positions from forEachOption are 1-based, matching the answer index.
        forEachOption { position, option ->
            if (position == index) option.setAnswered() else option.setUnanswered()
            option.isClickable = false
        }
    }

    /**
     * The second share is what the first leaves, so the two always add up to 100.
     */
    private fun displayPercentage() {
        val total = options.sumOf { it.count }
        // With no votes there is nothing to divide by, so the percentages stay hidden.
        if (total <= 0) return
        // Counts 1 and 2 give 1 × 100 / 3 = 33.3, rounded to 33, and the second row gets 67; a
        // missing result 0 counts as 0.
        val first = ((options.firstOrNull { it.index == 0 }?.count ?: 0) * 100f / total).roundToInt()
        forEachOption { position, option ->
            option.setResponse(if (position == 1) first else 100 - first)
        }
    }

    private fun displayVote() {
        voteCount.isVisible = showTotalVotes
        val votes = options.sumOf { it.count }
        // The total both picks the plural form and fills it in; the text is updated even while the
        // line is hidden.
        voteCount.text = context.resources.getQuantityString(R.plurals.str_join_vote, votes, votes)
    }

    private fun forEachOption(action: (Int, PollAnswerView) -> Unit) {
        for (index in 0 until optionsLayout.childCount) {
            // Children that are not answer rows are skipped, but positions still follow child
            // order.
            val option = optionsLayout.getChildAt(index) as? PollAnswerView ?: continue
            action(index + 1, option)
        }
    }

    private companion object {
        /**
         * Passed to the vote helpers and both callbacks as the number of options.
         */
        const val OPTION_COUNT = 2
    }
}
