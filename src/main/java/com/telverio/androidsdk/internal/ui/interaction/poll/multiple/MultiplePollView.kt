/*
 * Builds and runs a multiple-choice poll card. addPolls resets state, lays out a title, one
 * weighted row per choice and an optional vote total, and wires each row to send a vote. Vote
 * counts live in options, which a replayed earlier answer, an optimistic local vote or server
 * results fill; displayPercentage and displayVote turn them into row percentages and a total. A
 * tap runs setResponseSelected, then onSendVote, then on success displaySeenStatus,
 * displayPercentage and displayVote, each launched on JOINGraph.mainLocalScope. Margins and text
 * sizes are scaled from fixed design sizes in addPolls and again after each changed layout.
 */
package com.telverio.androidsdk.internal.ui.interaction.poll.multiple

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.data.model.OptionResponse
import com.telverio.androidsdk.internal.data.model.OptionsResponse
import com.telverio.androidsdk.internal.ui.convertAlpha
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.interaction.InteractionScaleSpec
import com.telverio.androidsdk.internal.ui.interaction.InteractionTextScale
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle
import com.telverio.androidsdk.internal.ui.interaction.getStyle
import com.telverio.androidsdk.internal.ui.interaction.poll.PollAnswerView
import com.telverio.androidsdk.internal.ui.interaction.poll.mergeWithLocalVote
import com.telverio.androidsdk.internal.ui.interaction.poll.normalizedByIndex
import com.telverio.androidsdk.internal.ui.interaction.poll.withOptimisticVote
import com.telverio.androidsdk.internal.ui.interaction.setTextColorMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("SetTextI18n", "ClickableViewAccessibility")
internal class MultiplePollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    InteractionView(context, attrs, defStyleAttr) {

    /**
     * Called with the tapped row's zero-based index and 1 once its vote is sent.
     */
    internal var pollAnswered: (Int, Int) -> Unit = { _, _ -> }
    /**
     * Called with 0 and the number of returned options when a replayed earlier answer brings
     * results.
     */
    internal var pollCompleted :(Int, Int) -> Unit = { _, _ -> }
    /**
     * Called with the row index, or 0 for a replay, and a message when sending or replaying fails.
     */
    internal var pollError: (Int, String) -> Unit = { _, _ -> }


    internal var playerInteractionFont: Typeface? = null
    /**
     * Zero-based index of the chosen row. onSendVote sets it before the request ends, so
     * displaySeenStatus can use it while no stored answer exists yet. addPolls resets it to null.
     */
    var indexSelected: Int? = null
    private val baseTitleTextSizeSp = 16f
    /**
     * Design box that the title size and every margin in buildSizingMetrics and
     * answerSlotDesignBox are scaled against.
     */
    private val titleSizingSpec = InteractionScaleSpec(
        baselineWidth = 300f,
        baselineHeight = 190f,
        minScale = 0.6f,
        maxScale = 1f
    )
    /**
     * Scale limits for choice text, measured against the box of one answer row rather than the
     * whole card.
     */
    private val answerTextSizingSpec = InteractionScaleSpec(
        baselineWidth = 260f,
        baselineHeight = 42f,
        minScale = 0.5f,
        maxScale = 0.62f
    )
    /**
     * Rounded outer card with a transparent background, so the poll surface's own styling shows
     * through.
     */
    private val cardLayout =
        CardView(context).apply {
            id = generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            radius = getDp(16).toFloat()
            applyInteractionSurfaceStyle()
            setCardBackgroundColor(Color.TRANSPARENT)
        }

    /**
     * Focusable so accessibility services can land on it. init marks it as a heading and as the
     * label for the answers column.
     */
    internal val titleTextView =
        TextView(context).apply {
            id = generateViewId()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTitleTextSizeSp)
            maxLines = 3
            includeFontPadding = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            isFocusable = true
            isFocusableInTouchMode = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }


    private val answersLinearLayout =
        LinearLayout(context).apply {
            id = generateViewId()
            // A height of 0 lets the top and bottom constraints from setConstraint stretch the
            // column between the title and the vote count.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
            orientation = LinearLayout.VERTICAL
        }

    /**
     * Added after the answers, so this gradient is drawn above them. Clipping to the background
     * outline keeps it inside its bounds.
     */
    private val overlay = View(context).apply {
        id = generateViewId()
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
            Color.parseColor("#26FFFFFF"), Color.parseColor("#00FFFFFF"),
            Color.parseColor("#00FFFFFF"), Color.parseColor("#1AFFFFFF")
        ))
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
    }

    private val voteCount = TextView(context).apply {
        id = generateViewId()
        // Starting size only. updateAnswerTextSizing resizes it from the choice text once rows
        // exist.
        textSize = 12f
        maxLines = 1
        includeFontPadding = false
    }

    internal val surfaceLayout =
        ConstraintLayout(context).apply {
            id = generateViewId()

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // Order of adding sets drawing order: title, answers, overlay, then vote count on top.
            addView(titleTextView)
            addView(answersLinearLayout)
            addView(this@MultiplePollView.overlay)
            addView(voteCount)
        }


    /**
     * Vote counts per option. Percentages and the total are computed only from this list, so every
     * refresh replaces it in full.
     */
    private val options = mutableListOf<OptionResponse>()

    /**
     * Base size for choice text. It is taken from the poll's font size when that is positive and
     * falls back to 16.
     */
    private var currentChoiceBaseTextSizeSp = baseTitleTextSizeSp
    /**
     * Number of choices in the current poll. Zero makes updateAnswerTextSizing do nothing.
     */
    private var currentOptionCount = 0

    init {
        id = generateViewId()
        // Starts hidden. Nothing in this class shows it.
        this.visibility = GONE
        ViewCompat.setAccessibilityHeading(titleTextView, true)
        ViewCompat.setLabelFor(titleTextView, answersLinearLayout.id)
        addView(cardLayout)
        // Hierarchy is this view, then the card, then the constraint surface holding title,
        // answers, overlay and vote count.
        cardLayout.addView(surfaceLayout)
    }

    /**
     * Converts a design value in dp to whole pixels through getDp.
     */
    private fun dpInt(value: Float): Int = value.toDouble().getDp()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Sizing is posted so it runs after the current layout pass, and any text size change
        // triggers a fresh layout instead of changing views mid-pass. Only a changed frame posts
        // it, since the request below lays this view out again.
        if (changed) post {
            updateTitleTextSizing()
            answersLinearLayout.requestLayout()
            updateAnswerTextSizing()
        }
    }

    private fun updateTitleTextSizing() {
        // Scales the 16 sp base by the title spec, then clamps it to 10–15 sp.
        val titleSizeSp = InteractionTextScale.scaledTextSizeSp(
            baseFontSize = baseTitleTextSizeSp,
            scale = interactionScaleForDesignSize(titleSizingSpec),
            minFontSize = 10f,
            maxFontSize = 15f
        )
        setTextSizeIfChanged(titleTextView, titleSizeSp)
    }

    /**
     * Each margin is a design dp value scaled with the title spec, floored at its minimum, then
     * converted to pixels once. addPolls uses one result for both the constraints and every row.
     */
    private fun buildSizingMetrics(): MultiplePollSizingMetrics {
        return MultiplePollSizingMetrics(
            titleInsetPx = dpInt(scaledDpValueForDesignSize(18f, titleSizingSpec, minDpValue = 10f)),
            answersTopMarginPx = dpInt(scaledDpValueForDesignSize(22f, titleSizingSpec, minDpValue = 12f)),
            answerHorizontalMarginPx = dpInt(scaledDpValueForDesignSize(14f, titleSizingSpec, minDpValue = 8f)),
            answerBottomMarginPx = dpInt(scaledDpValueForDesignSize(10f, titleSizingSpec, minDpValue = 6f)),
            answerChoiceStartMarginPx = dpInt(scaledDpValueForDesignSize(12f, titleSizingSpec, minDpValue = 8f)),
            answerPercentageEndMarginPx = dpInt(scaledDpValueForDesignSize(13f, titleSizingSpec, minDpValue = 8f)),
            answersBottomSpacingPx = dpInt(scaledDpValueForDesignSize(8f, titleSizingSpec, minDpValue = 4f)),
            voteSideMarginPx = dpInt(scaledDpValueForDesignSize(18f, titleSizingSpec, minDpValue = 10f)),
            voteBottomMarginPx = dpInt(scaledDpValueForDesignSize(8f, titleSizingSpec, minDpValue = 4f))
        )
    }

    /**
     * Works in pixels because TextView.textSize reports pixels. The 0.5 px tolerance skips calls
     * that would only request another layout: at density 2, 12 sp is 24 px, and a view already at
     * 24.3 px is left alone.
     */
    private fun setTextSizeIfChanged(textView: TextView, sizeSp: Float) {
        val targetSizePx = sizeSp * resources.displayMetrics.density
        if (abs(textView.textSize - targetSizePx) > 0.5f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSizePx)
        }
    }

    /** Visible answer slot in design space (matches [LinearLayout] beneath the fixed title stack). */
    private fun answerSlotDesignBox(optionCount: Int): Pair<Float, Float> {
        // With no options there is nothing to divide, so a unit box keeps callers away from zero
        // sizes.
        if (optionCount <= 0) return 1f to 1f
        val titleInset = scaledDpValueForDesignSize(18f, titleSizingSpec, 10f)
        val answersTopMargin = scaledDpValueForDesignSize(22f, titleSizingSpec, 12f)
        val answerHorizontalMargin = scaledDpValueForDesignSize(14f, titleSizingSpec, 8f)
        val answerBottomMargin = scaledDpValueForDesignSize(10f, titleSizingSpec, 6f)
        val answersBottomSpacing = scaledDpValueForDesignSize(8f, titleSizingSpec, 4f)
        val voteBottomMargin = scaledDpValueForDesignSize(8f, titleSizingSpec, 4f)
        // Here the title size may reach the 16 sp base, while updateTitleTextSizing clamps it at
        // 15.
        val titleTextSize = InteractionTextScale.scaledTextSizeSp(
            baseFontSize = baseTitleTextSizeSp,
            scale = interactionScaleForDesignSize(titleSizingSpec),
            minFontSize = 10f,
            maxFontSize = baseTitleTextSizeSp
        )
        // Design height of the title block, with the title taken as 2.2 times its text size. With
        // base values (inset 18, title 16, top margin 22) that is 18 + 35.2 + 22 = 75.2.
        val titleBlockDesigned = titleInset + (titleTextSize * 2.2f) + answersTopMargin
        // Space for the vote line is reserved only when it is shown. With a 16 sp choice base this
        // is 8 + 16 × 0.68 × 1.4 + 8 ≈ 31.2.
        val voteReserved = if (voteCount.isVisible) {
            val voteTextDesigned = (currentChoiceBaseTextSizeSp * 0.68f).coerceAtLeast(9f) * 1.4f
            answersBottomSpacing + voteTextDesigned + voteBottomMargin
        } else {
            0f
        }
        // Rows are inset by the horizontal margin on both sides, so a 300-wide design leaves 300 −
        // 28 = 272 with base values.
        val widthDesigned = (size.first - (answerHorizontalMargin * 2f)).coerceAtLeast(1f)
        // Each row gets an equal share after the title, vote line and one bottom margin per row.
        // For height 190 and 3 rows: (190 − 75.2 − 31.2 − 30) / 3 ≈ 17.9. The floor of optionCount
        // before dividing keeps every share at least 1.
        val heightDesigned = (
            (size.second - titleBlockDesigned - voteReserved - (answerBottomMargin * optionCount))
                .coerceAtLeast(optionCount.toFloat())
        ) / optionCount
        return widthDesigned to heightDesigned.coerceAtLeast(1f)
    }

    private fun updateAnswerTextSizing() {
        if (currentOptionCount <= 0) return
        val answerCellSize = answerSlotDesignBox(currentOptionCount)
        // With the default 16 sp base, the upper clamp is min(9.6, 14) = 9.6 sp, so choice text
        // stays between 8 and 9.6 sp.
        val choiceTextSizeSp = scaledTextSizeForDesignBox(
            baseFontSize = currentChoiceBaseTextSizeSp,
            designWidth = answerCellSize.first,
            designHeight = answerCellSize.second,
            spec = answerTextSizingSpec,
            minFontSize = 8f,
            maxFontSize = min(currentChoiceBaseTextSizeSp * 0.6f, 14f)
        )
        // Percentages follow the choice size but stay between 9 and 12 sp.
        val percentageTextSizeSp = choiceTextSizeSp.coerceAtMost(12f).coerceAtLeast(9f)
        var appliedTextSizeSp: Float? = null
        for (answerIndex in 0 until answersLinearLayout.childCount) {
            // Children that are not answer rows are skipped, so sizing tolerates any other view
            // added to the column.
            val pollAnswerView = answersLinearLayout.getChildAt(answerIndex) as? PollAnswerView ?: continue
            appliedTextSizeSp = choiceTextSizeSp
            setTextSizeIfChanged(pollAnswerView.choiceTextView, choiceTextSizeSp)
            setTextSizeIfChanged(pollAnswerView.percentageResponse, percentageTextSizeSp)
        }
        // The vote count is resized only when at least one row was found. It is capped at 0.68
        // times the choice base and never drops below 9 sp.
        appliedTextSizeSp?.let { textSizeSp ->
            setTextSizeIfChanged(voteCount, min(textSizeSp, currentChoiceBaseTextSizeSp * 0.68f).coerceAtLeast(9f))
        }
    }

    internal fun addPolls(interactionId: String, data: MultiplePollInteractionData) {
        // A new poll replaces everything: rows, counts and selection are cleared before anything
        // is built.
        answersLinearLayout.removeAllViews()
        options.clear()
        indexSelected = null
        currentOptionCount = data.choices?.values?.count() ?: 0
        currentChoiceBaseTextSizeSp = data.choices?.font?.fontSize?.takeIf { it > 0 }?.toFloat() ?: baseTitleTextSizeSp
        val sizingMetrics = buildSizingMetrics()
        // Constraints are applied before rows are added, and rows reuse the same metrics, so
        // margins agree.
        setConstraint(sizingMetrics)
        data.choices?.values?.forEachIndexed { index, value ->
            val pollAnswerView =
                PollAnswerView(context).apply {
                    radius = getDp(8).toFloat()
                    // Zero height with weight 1 gives every row an equal share of the column's
                    // height.
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ).apply {
                        setMargins(
                            sizingMetrics.answerHorizontalMarginPx,
                            0,
                            sizingMetrics.answerHorizontalMarginPx,
                            sizingMetrics.answerBottomMarginPx
                        )
                    }
                    applySizing(
                        choiceStartMarginPx = sizingMetrics.answerChoiceStartMarginPx,
                        percentageEndMarginPx = sizingMetrics.answerPercentageEndMarginPx
                    )
                    // anchorToStart is called before the label and colours are set.
                    anchorToStart()
                    choiceTextView.text = value.value
                    setA11yLabel("${titleTextView.text}. ${value.value}")
                    choiceTextView.typeface = data.choices?.font?.getStyle(playerInteractionFont)
                    // Colour channels are read by position, red, green and blue at 0–2 and alpha
                    // at 3; each colour channel defaults to 255 when absent.
                    val alpha = data.choices?.color?.get(3).convertAlpha()
                    val red = data.choices?.color?.get(0)?.toInt() ?: 255
                    val green = data.choices?.color?.get(1)?.toInt() ?: 255
                    val blue = data.choices?.color?.get(2)?.toInt() ?: 255
                    val textColor = Color.argb(alpha, red, green, blue)
                    choiceTextView.setTextColor(textColor)
                    percentageResponse.setTextColor(textColor)
                    percentageResponse.typeface = data.choices?.font?.getStyle(playerInteractionFont)
                    val isUnderline = data.choices?.font?.emphasis?.underline ?: false
                    if (isUnderline) {
                        choiceTextView.paintFlags =
                            choiceTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    }
                    // The row is marked selected and the local count updated before the network
                    // send, so the choice shows at once. Results are refreshed only after a
                    // successful send.
                    setOnClickListener {
                        JOINGraph.mainLocalScope.launch {
                            setResponseSelected(interactionId, index)
                            // The server expects the position counted from 1, so row 0 is sent as
                            // 1.
                            val status = onSendVote(interactionId, index + 1)
                            status.onSuccess {
                                pollAnswered(index, 1)
                                displaySeenStatus(interactionId)
                                displayPercentage()
                                displayVote()
                            }
                            status.onFailure {
                                pollError(index, "Failed to send vote: ${it.message}")
                            }
                        }
                    }
                    // Rows are tinted black on a light background and white otherwise, at the same
                    // alpha.
                    val backgroundColor = if (data.backgroundMode == "light") {
                        ColorUtils.setAlphaComponent(Color.BLACK, 51)
                    } else {
                        ColorUtils.setAlphaComponent(Color.WHITE, 51)
                    }
                    setColor(backgroundColor)
                    setBackgroundColor(Color.TRANSPARENT)
                    setCardBackgroundColor(backgroundColor)
                }
            answersLinearLayout.addView(pollAnswerView)
        }
        // Brings back an earlier answer. The completion runs only if one is stored, so an
        // unanswered poll fires no callback here.
        JOINGraph.mainLocalScope.launch {
            onReplay(interactionId = interactionId, options = data.choices?.values?.size ?: 0) { result ->
                run {
                    result.onSuccess { response ->
                        pollCompleted(0, response.options.size)
                        options.clear()
                        options.addAll(response.options)
                        displayPercentage()
                        displaySeenStatus(interactionId)
                        displayVote()
                    }
                    result.onFailure { pollError(0, it.message ?: "onReplay failure") }
                }
            }
        }
        // The vote total is shown unless the data turns it off. Its visibility also decides
        // whether answerSlotDesignBox reserves space for it.
        voteCount.isVisible = data.showTotalVotes ?: true
        voteCount.setTextColorMode(data.backgroundMode)
        voteCount.typeface =  data.title?.font?.getStyle(playerInteractionFont)
        // Sizing is posted after the rows are added, because onLayout only re-sizes when the frame
        // changes and a new poll in the same frame would otherwise keep stale sizes.
        post {
            updateTitleTextSizing()
            updateAnswerTextSizing()
        }
    }

    private fun setConstraint(metrics: MultiplePollSizingMetrics) {
        val constraintSet = ConstraintSet()
        // Cloning keeps whatever constraints the surface already has; only the links below are
        // replaced.
        constraintSet.clone(surfaceLayout)
        constraintSet.connect(
            titleTextView.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            metrics.titleInsetPx
        )
        constraintSet.connect(titleTextView.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            metrics.titleInsetPx
        )
        constraintSet.connect(titleTextView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            metrics.titleInsetPx
        )
        constraintSet.connect(
                answersLinearLayout.id,
                ConstraintSet.TOP,
                titleTextView.id,
                ConstraintSet.BOTTOM,
                metrics.answersTopMarginPx
            )
        // The column spans the full width with no margin, since each row carries its own
        // horizontal margins.
        constraintSet.connect(
                answersLinearLayout.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
        constraintSet.connect(
                answersLinearLayout.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
        // Anchoring the bottom to the vote count makes the column end above it.
        constraintSet.connect(
            answersLinearLayout.id,
            ConstraintSet.BOTTOM,
            voteCount.id,
            ConstraintSet.TOP,
            metrics.answersBottomSpacingPx
        )
        constraintSet.connect(voteCount.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            metrics.voteSideMarginPx
        )
        constraintSet.connect(voteCount.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            metrics.voteBottomMarginPx
        )
        constraintSet.applyTo(surfaceLayout)
    }

    /**
     * Pixel margins computed once per poll by buildSizingMetrics and shared by setConstraint and
     * every row.
     */
    private data class MultiplePollSizingMetrics(
        val titleInsetPx: Int,
        val answersTopMarginPx: Int,
        val answerHorizontalMarginPx: Int,
        val answerBottomMarginPx: Int,
        val answerChoiceStartMarginPx: Int,
        val answerPercentageEndMarginPx: Int,
        val answersBottomSpacingPx: Int,
        val voteSideMarginPx: Int,
        val voteBottomMarginPx: Int
    )

    /**
     * Shows percentages when asked; otherwise marks the row at indexSelected, where the default of
     * -1 matches no row and leaves every row unanswered.
     */
    private fun displayResult(showPercentage: Boolean, interactionId: String, indexSelected: Int = -1) {
        if (showPercentage) {
            displayPercentage()
        } else {
            setResponseSelected(interactionId, indexSelected)
        }
    }

    private fun displayPercentage() {
        JOINGraph.mainLocalScope.launch {
            // With no counts or a zero total the rows keep their current look, which also avoids
            // dividing by zero.
            if (options.isEmpty()) return@launch
            val totalVotes = options.sumOf { it.count }.toFloat()
            if (totalVotes <= 0) return@launch
            // Counts are matched to rows by each option's own index, not by list position; a row
            // with no entry shows 0.
            val optionsByIndex = options.associateBy { it.index }
            for (i in 0 until answersLinearLayout.childCount) {
                val pollAnswerView = answersLinearLayout.getChildAt(i) as? PollAnswerView ?: continue
                // Multiplied before dividing, so a whole percentage stays exact: 1 vote of 5 is 20,
                // not 20.0000003 that the rounding up below would show as 21.
                val percentage = (optionsByIndex[i]?.count ?: 0) * 100.0 / totalVotes
                // Rounding alternates between rows so the shown values tend to add up to 100:
                // three equal votes give 33.3 each, shown as 33, 34 and 33.
                val rounded = if (i % 2 == 1) ceil(percentage) else floor(percentage)
                pollAnswerView.setResponse(rounded.toInt())
                // Once results show, rows no longer take taps.
                pollAnswerView.isClickable = false
            }
        }
    }

    private fun setResponseSelected(interactionId: String, indexSelected: Int = -1) {
        JOINGraph.mainLocalScope.launch {
            // All rows are visited: the chosen one is marked and the rest cleared. With -1 every
            // row ends up unanswered.
            forEachPollAnswer { index, pollAnswerView ->
                if (index == indexSelected) {
                    answered()
                    pollAnswerView.setAnswered()
                    // Adds the local vote to the counts before any server result arrives. The row
                    // count is passed for when the list is still empty.
                    options.replaceAllWithSelectedVote(indexSelected, answersLinearLayout.childCount)
                    displayVote()
                    displaySeenStatus(interactionId)
                } else {
                    pollAnswerView.setUnanswered()
                }
            }
        }
    }

    private fun displayVote() {
        // A hidden total is not updated, and zero votes still use the plural form for 0.
        if (voteCount.isVisible) {
            val votes = options.sumOf { it.count }
            voteCount.text = context.resources.getQuantityString(R.plurals.str_join_vote, votes, votes)
        }
    }

    /**
     * Waits for the send: an error of the request is thrown with its message, so the result is a
     * failure, which the caller reports through pollError.
     */
    private suspend fun onSendVote(interactionId: String, position: Int): Result<Unit> = runCatching {
        // Stored first, so displaySeenStatus can fall back to it before the server records the
        // answer.
        indexSelected = position - 1
        // The repository call runs on the IO dispatcher; the throw inside its error callback
        // becomes the Result's failure through runCatching.
        withContext(JOINGraph.ioDispatcher) {
            viewModel.repository.sendPollResponse(interactionId, position) { _, errorMessage ->
                throw IllegalStateException(errorMessage)
            }
        }
    }

    /**
     * Replays an answer given before: the results are fetched only for a poll already answered,
     * so an open poll stays open. A fetch that brings no options counts as a failure.
     */
    private fun onReplay(interactionId: String, options: Int, completion: (Result<OptionsResponse>) -> Unit) {
        JOINGraph.mainLocalScope.launch {
            if (!viewModel.isAnsweredInteraction(interactionId)) return@launch
            // The stored answer is a position counted from 1, hence the minus one below.
            val position = viewModel.getMyAnswerIndex(interactionId) ?: return@launch
            viewModel.fetchPollResponse(interactionId, position - 1) { response ->
                completion(
                    if (response.options.isEmpty()) {
                        Result.failure(IllegalStateException("No poll results for $interactionId"))
                    } else {
                        // Results are normalised to the poll's option count before they reach the
                        // caller.
                        Result.success(OptionsResponse(response.options.normalizedByIndex(options)))
                    }
                )
            }
        }
    }

    /**
     * Shows the stored answer, sent as a position counted from 1, on its row, then the results
     * from the server merged with the local vote, which the server may not have counted yet. A
     * vote still on its way may not be stored yet: its own index stands in for it.
     */
    private fun displaySeenStatus(interactionId: String) {
        JOINGraph.mainLocalScope.launch {
            // A stored answer wins over the local selection; with neither, nothing is shown.
            val answerIndex = if (viewModel.isAnsweredInteraction(interactionId)) {
                (viewModel.getMyAnswerIndex(interactionId) ?: return@launch) - 1
            } else {
                indexSelected ?: return@launch
            }
            // Keeps the local selection in line with the stored answer.
            indexSelected = answerIndex
            forEachPollAnswer { index, pollAnswerView ->
                if (index == answerIndex) pollAnswerView.setAnswered() else pollAnswerView.setUnanswered()
            }
            answered()
            viewModel.fetchPollResponse(interactionId, answerIndex) { response ->
                if (response.options.isEmpty()) return@fetchPollResponse
                // Server counts are merged with the local list so a vote the server has not
                // counted yet does not vanish.
                val merged = response.options.mergeWithLocalVote(options.toList(), answerIndex, answersLinearLayout.childCount)
                options.clear()
                options.addAll(merged)
                displayPercentage()
                displayVote()
            }
        }
    }

    /**
     * One vote per poll: the rows stop taking taps once one is chosen.
     */
    private fun answered() {
        forEachPollAnswer { _, pollAnswerView -> pollAnswerView.isClickable = false }
    }

    private fun forEachPollAnswer(action: (Int, PollAnswerView) -> Unit) {
        for (index in 0 until answersLinearLayout.childCount) {
            // The index is the child's position, which is also the option index the counts are
            // matched by, even when a child is skipped.
            val pollAnswerView = answersLinearLayout.getChildAt(index) as? PollAnswerView ?: continue
            action(index, pollAnswerView)
        }
    }

    private fun MutableList<OptionResponse>.replaceAllWithSelectedVote(
        selectedIndex: Int,
        fallbackOptionCount: Int
    ) {
        // The new list is built from the current one before clearing, since clearing first would
        // lose the existing counts.
        val updatedOptions = this.withOptimisticVote(selectedIndex, fallbackOptionCount)
        clear()
        addAll(updatedOptions)
    }
}
