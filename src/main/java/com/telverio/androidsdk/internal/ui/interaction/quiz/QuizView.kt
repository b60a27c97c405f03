/*
 * Builds a quiz card: a title, a column of answer rows and a translucent gradient overlay, stacked
 * in a ConstraintLayout inside a rounded CardView. addAnswers rebuilds the rows from
 * QuizzesInteractionData, lays out constraints with margins scaled to the view size, styles each
 * row, and gives each row a click handler that records the answer through viewModel and reports it
 * through the quizAnswered, quizCompleted and quizError callbacks. Answer text size depends on
 * currentAnswerCount and currentAnswerBaseTextSizeSp, which addAnswers sets. It is computed again
 * after the rows are added and whenever onLayout sees a changed frame. syncAnsweredState marks the
 * result again when the quiz already has a stored answer.
 */
package com.telverio.androidsdk.internal.ui.interaction.quiz

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.get

import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.QuizzesInteractionData
import com.telverio.androidsdk.internal.ui.convertAlpha
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.interaction.InteractionScaleSpec
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle
import com.telverio.androidsdk.internal.ui.interaction.getStyle

import kotlinx.coroutines.launch

/**
 * Starts hidden (visibility GONE). The rows exist only after addAnswers, and every sizing pass
 * reads the counts and base size stored by the latest addAnswers call.
 */
internal class QuizView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : InteractionView(context, attrs, defStyleAttr) {
    /**
     * Called with the tapped row index and the index of the row whose id equals idCorrectAnswer.
     * The second value is -1 when no row matches or there are no values.
     */
    internal var quizAnswered: (Int, Int) -> Unit = { _, _ -> }
    /**
     * Receives the result of viewModel.isCompletedInteraction after an answer is saved.
     */
    internal var quizCompleted: (Boolean) -> Unit = { }
    /**
     * Invoked with code 101 when the completion check throws.
     */
    internal var quizError: (Int, String) -> Unit = { _, _ -> }
    /**
     * Passed to getStyle for both text views of each answer row.
     */
    internal var playerInteractionFont: Typeface? = null
    private val cardLayout: CardView
    internal val surfaceLayout: ConstraintLayout
    private val answersLinearLayout: LinearLayout
    private val overlay: View
    /**
     * null until syncAnsweredState finds a stored answer, then true only if that answer equals
     * idCorrectAnswer. addAnswers resets it to null, and the click handler does not set it.
     */
    var asAnswered: Boolean? = null
    /**
     * Despite its name, this spec also scales every margin and inset in buildSizingMetrics and
     * answerSlotDesignBox, not only the title font.
     */
    private val titleSizingSpec = InteractionScaleSpec(
        baselineWidth = 300f,
        baselineHeight = 190f,
        minScale = 0.6f,
        maxScale = 1f
    )
    /**
     * Used only for answer row text in updateAnswerTextSizing.
     */
    private val answerTextSizingSpec = InteractionScaleSpec(
        baselineWidth = 260f,
        baselineHeight = 40f,
        minScale = 0.5f,
        maxScale = 0.7f
    )
    internal val titleTextView: TextView

    init {
        cardLayout = CardView(context).apply {
            id = generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            radius = 16.getDp().toFloat()
            applyInteractionSurfaceStyle()
            setCardBackgroundColor(Color.TRANSPARENT)
        }
        titleTextView = TextView(context).apply {
            id = generateViewId()
            textSize = 20f
            maxLines = 3
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            isFocusable = true
            isFocusableInTouchMode = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        answersLinearLayout = LinearLayout(context).apply {
            id = generateViewId()
            // Zero height lets the constraints from setConstraint fill the space between the title
            // and the bottom margin.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
            )
            orientation = LinearLayout.VERTICAL
        }
        overlay = View(context).apply {
            id = generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Translucent white at both edges and transparent in the middle. It is added last to
            // surfaceLayout, so it draws above the title and the answers.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    "#26FFFFFF".toColorInt(), "#00FFFFFF".toColorInt(),
                    "#00FFFFFF".toColorInt(), "#1AFFFFFF".toColorInt()
                )
            )
            // Clips the overlay to the outline of its own background.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }
        surfaceLayout = ConstraintLayout(context).apply {
            id = generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(titleTextView)
            addView(answersLinearLayout)
            // The qualified reference picks the QuizView field, not a property of the
            // ConstraintLayout receiver.
            addView(this@QuizView.overlay)
        }
        id = generateViewId()
        visibility = GONE
        ViewCompat.setAccessibilityHeading(titleTextView, true)
        // Marks the title as the label of the answer list for accessibility services.
        titleTextView.labelFor = answersLinearLayout.id
        addView(cardLayout)
        cardLayout.addView(surfaceLayout)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Deferred with post because a layout request made from inside onLayout would not take
        // effect in the current pass. Only a changed frame asks for it: the request lays this view
        // out again, and an unchanged pass must end the cycle.
        if (changed) post {
            answersLinearLayout.requestLayout()
            updateAnswerTextSizing()
        }
    }

    /**
     * Returns a title size in sp from baseFontSize, scaled with titleSizingSpec; 14f and
     * baseFontSize are passed as the remaining bounds.
     */
    internal fun titleTextSizeSp(baseFontSize: Float): Float = scaledTextSizeForDesignSize(
        baseFontSize,
        titleSizingSpec,
        14f,
        baseFontSize
    )

    /**
     * Each value is scaled from a design dp value with a second, smaller value passed alongside
     * it. The result is truncated to Int before getDp, so fractional dp are dropped (15.7 becomes
     * 15). answerSlotDesignBox repeats the same design values, so a change here must be made there
     * too.
     */
    private fun buildSizingMetrics(): QuizSizingMetrics {
        val titleInsetDp = scaledDpValueForDesignSize(20f, titleSizingSpec, 12f)
        val answersTopMarginDp = scaledDpValueForDesignSize(16f, titleSizingSpec, 10f)
        val answersBottomMarginDp = scaledDpValueForDesignSize(12f, titleSizingSpec, 8f)
        val answerHorizontalMarginDp = scaledDpValueForDesignSize(16f, titleSizingSpec, 10f)
        val answerVerticalMarginDp = scaledDpValueForDesignSize(5f, titleSizingSpec, 3f)
        val answerContentVerticalInsetDp = scaledDpValueForDesignSize(8f, titleSizingSpec, 5f)
        val answerChoiceStartInsetDp = scaledDpValueForDesignSize(10f, titleSizingSpec, 6f)
        val answerLabelSpacingDp = scaledDpValueForDesignSize(8f, titleSizingSpec, 5f)
        val answerLabelEndInsetDp = scaledDpValueForDesignSize(8f, titleSizingSpec, 5f)
        val answerChoiceStrokeWidthDp = scaledDpValueForDesignSize(2f, titleSizingSpec, 1f)

        return QuizSizingMetrics(
            titleInsetPx = titleInsetDp.toInt().getDp(),
            answersTopMarginPx = answersTopMarginDp.toInt().getDp(),
            answersBottomMarginPx = answersBottomMarginDp.toInt().getDp(),
            answerHorizontalMarginPx = answerHorizontalMarginDp.toInt().getDp(),
            answerVerticalMarginPx = answerVerticalMarginDp.toInt().getDp(),
            answerContentVerticalInsetPx = answerContentVerticalInsetDp.toInt().getDp(),
            answerChoiceStartInsetPx = answerChoiceStartInsetDp.toInt().getDp(),
            answerLabelSpacingPx = answerLabelSpacingDp.toInt().getDp(),
            answerLabelEndInsetPx = answerLabelEndInsetDp.toInt().getDp(),
            answerChoiceStrokeWidthPx = answerChoiceStrokeWidthDp.toInt().getDp()
        )
    }

    private fun setTextSizeIfChanged(textView: TextView, sizeSp: Float) {
        // TextView.textSize is in pixels, so dividing by scaledDensity turns it back into sp for
        // the comparison.
        val currentSizeSp = textView.textSize / resources.displayMetrics.scaledDensity
        // Skips changes of 0.25 sp or less. Setting a text size requests a new layout, so tiny
        // drifts between passes would lay the rows out again for no visible gain.
        if (kotlin.math.abs(currentSizeSp - sizeSp) > 0.25f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        }
    }

    /**
     * Defaults used until addAnswers replaces them with the data's font size and answer count.
     */
    private var currentAnswerBaseTextSizeSp: Float = 16f
    private var currentAnswerCount: Int = 0

    // Design-space width and height left for a single answer row.
    private fun answerSlotDesignBox(answerCount: Int): Pair<Float, Float> {
        // Guards the division by answerCount below. With no answers, a 1 by 1 box is returned.
        if (answerCount <= 0) return 1f to 1f
        val answerHorizontalMarginDp =
            scaledDpValueForDesignSize(16f, titleSizingSpec, 10f)
        val answerVerticalMarginDp =
            scaledDpValueForDesignSize(5f, titleSizingSpec, 3f)
        val answersTopMarginDp =
            scaledDpValueForDesignSize(16f, titleSizingSpec, 10f)
        val answersBottomMarginDp =
            scaledDpValueForDesignSize(12f, titleSizingSpec, 8f)
        val titleInsetDp =
            scaledDpValueForDesignSize(20f, titleSizingSpec, 12f)
        // Title size in sp. Used as a height estimate in the same design units as the dp margins.
        val titleSizeSp = titleTextView.textSize.let { scaledPx ->
            scaledPx / resources.displayMetrics.scaledDensity
        }
        // Reserves the title inset, roughly 2.2 lines of title text, and the gap above the
        // answers. For example, with values of 20 and 16 and a 20 sp title, 20 + 44 + 16 = 80.
        val titleReservedDp = titleInsetDp + (titleSizeSp * 2.2f) + answersTopMarginDp
        // Height left for all rows after the reserved space, the bottom margin and two vertical
        // margins per row. It is floored at answerCount, so each row keeps at least 1. Continuing
        // the example with height 190, margins 12 and 5 and 4 answers: 190 − 80 − 12 − 40 = 58, so
        // each row gets 14.5.
        val perAnswerHeightDp = (
            size.second - titleReservedDp - answersBottomMarginDp -
                (answerVerticalMarginDp * answerCount * 2)
            ).coerceAtLeast(answerCount.toFloat())
        val designAnswerHeight = (perAnswerHeightDp / answerCount).coerceAtLeast(1f)
        // Row width is the design width minus the horizontal margin on both sides, at least 1.
        val designAnswerWidth = (
            size.first - (answerHorizontalMarginDp * 2)
            ).coerceAtLeast(1f)
        return designAnswerWidth to designAnswerHeight
    }

    /**
     * Computes one label size for all rows from the space one row has. The base size × 0.7 is
     * passed as maxFontSize, and the choice text is capped at base × 0.75. With the default base
     * of 16, those limits are 11.2 and 12 sp.
     */
    private fun updateAnswerTextSizing() {
        // Nothing to size before addAnswers has added rows.
        if (currentAnswerCount <= 0) return
        val (designAnswerWidth, designAnswerHeight) =
            answerSlotDesignBox(currentAnswerCount)
        val labelSizeSp = scaledTextSizeForDesignBox(
            baseFontSize = currentAnswerBaseTextSizeSp,
            designWidth = designAnswerWidth,
            designHeight = designAnswerHeight,
            spec = answerTextSizingSpec,
            minFontSize = 8f,
            maxFontSize = currentAnswerBaseTextSizeSp * 0.7f
        )
        val choiceSizeSp = labelSizeSp.coerceAtMost(currentAnswerBaseTextSizeSp * 0.75f)
        for (index in 0 until answersLinearLayout.childCount) {
            // Children that are not AnswerView are skipped.
            val answerView = answersLinearLayout[index] as? AnswerView ?: continue
            setTextSizeIfChanged(answerView.labelTextView, labelSizeSp)
            setTextSizeIfChanged(answerView.choiceTextView, choiceSizeSp)
        }
    }

    internal fun addAnswers(quizId: String, data: QuizzesInteractionData) {
        // Clears the rows of any earlier quiz so that repeated calls do not stack answers.
        answersLinearLayout.removeAllViews()
        asAnswered = null
        val answersValues = data.values?.values
        // A null values list counts as zero answers, which turns off answer text sizing.
        currentAnswerCount = answersValues?.count() ?: 0
        // A missing, zero or negative font size falls back to 16 sp.
        currentAnswerBaseTextSizeSp =
            data.values?.font?.fontSize?.toFloat()?.takeIf { it > 0f } ?: 16f
        val sizingMetrics = buildSizingMetrics()
        // Constraints are applied before the rows are added, using the same metrics that set the
        // row margins below.
        setConstraint(sizingMetrics)
        answersValues?.forEachIndexed { index, option ->
            val answerView = AnswerView(context).apply {
                // Zero height with weight 1 makes the rows split the list height equally.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ).apply {
                    setMargins(
                        sizingMetrics.answerHorizontalMarginPx,
                        sizingMetrics.answerVerticalMarginPx,
                        sizingMetrics.answerHorizontalMarginPx,
                        sizingMetrics.answerVerticalMarginPx
                    )
                }
                applySizing(
                    contentVerticalInsetPx = sizingMetrics.answerContentVerticalInsetPx,
                    choiceStartInsetPx = sizingMetrics.answerChoiceStartInsetPx,
                    labelSpacingPx = sizingMetrics.answerLabelSpacingPx,
                    labelEndInsetPx = sizingMetrics.answerLabelEndInsetPx
                )
            }
            // "light" gets a dark translucent fill and any other mode gets a light one. A
            // background that is not a GradientDrawable is left unchanged.
            if (data.backgroundMode == "light") {
                (answerView.background as? GradientDrawable)?.setColor("#33000000".toColorInt())
            } else {
                (answerView.background as? GradientDrawable)?.setColor("#33FFFFFF".toColorInt())
            }
            answerView.labelTextView.text = option?.value
            answerView.choiceTextView.text = answerView.choiceText(index)
            // Reads as "<choice>, <value>", and a null part is dropped instead of printed.
            answerView.contentDescription =
                listOfNotNull(answerView.choiceText(index), option?.value)
                    .joinToString(", ")
            answerView.labelTextView.typeface =
                data.values?.font?.getStyle(playerInteractionFont)
            answerView.choiceTextView.typeface =
                data.values?.font?.getStyle(playerInteractionFont)
            // Colour list entries 0 to 2 are red, green and blue, each falling back to 0xFF when
            // missing. Entry 3 goes through convertAlpha for the alpha.
            val choiceFill = data.values?.color.let { color ->
                Color.argb(
                    color?.get(3).convertAlpha(),
                    color?.get(0)?.toInt() ?: 0xFF,
                    color?.get(1)?.toInt() ?: 0xFF,
                    color?.get(2)?.toInt() ?: 0xFF
                )
            }
            answerView.labelTextView.setTextColor(choiceFill)
            answerView.choiceTextView.setTextColor(choiceFill)
            // Oval outline around the choice text, with the same RGB as the text at a fixed alpha
            // of 51. Its stroke width comes from the scaled metrics.
            val drawable = ShapeDrawable(OvalShape()).apply {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = sizingMetrics.answerChoiceStrokeWidthPx.toFloat()
                paint.color = Color.argb(
                    51,
                    data.values?.color?.get(0)?.toInt() ?: 0xFF,
                    data.values?.color?.get(1)?.toInt() ?: 0xFF,
                    data.values?.color?.get(2)?.toInt() ?: 0xFF
                )
            }
            answerView.choiceTextView.apply {
                background = drawable
                clipToOutline = true
            }
            // Underline is applied to the label only, not the choice text.
            if (data.values?.font?.emphasis?.underline ?: false) {
                answerView.labelTextView.paintFlags =
                    answerView.labelTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            // Rows whose option or option id is null get an empty id.
            answerView.setAnswerId(option?.id ?: "")
            // Pulse to 1.05 and back. One repeat in REVERSE mode runs for 300 ms each way, 600 ms
            // in total.
            val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.05f)
            val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.05f)
            val scale = ObjectAnimator.ofPropertyValuesHolder(answerView, scaleX, scaleY).apply {
                repeatCount = 1
                duration = 300
                repeatMode = ValueAnimator.REVERSE
            }
            // Runs on JOINGraph.mainLocalScope. The answered check comes first, so once a quiz has
            // a saved answer, further taps on any row do nothing. After it the order is animate,
            // save, report the answer, report completion, then mark every row.
            answerView.setOnClickListener {
                JOINGraph.mainLocalScope.launch {
                    if (viewModel.isAnsweredInteraction(quizId)) {
                        return@launch
                    }
                    scale.start()
                    viewModel.saveAnswerInteraction(true, quizId, option?.id ?: "")
                    quizAnswered(
                        index,
                        data.values?.values?.indexOfFirst { it?.id == data.idCorrectAnswer } ?: -1
                    )
                    // A throw from the completion check becomes quizError(101, …) and does not
                    // stop updateQuizResult below.
                    try {
                        val completed = viewModel.isCompletedInteraction(quizId)
                        quizCompleted(completed)
                    } catch (e: Exception) {
                        quizError(101, "Error getting quizCompleted event")
                    }
                    updateQuizResult(data.idCorrectAnswer, option?.id)
                }
            }

            answersLinearLayout.addView(answerView)
        }
        // Runs after the loop so that a stored answer can mark rows that already exist.
        syncAnsweredState(quizId, data.idCorrectAnswer)
        // Posted so that sizing runs after the new rows have been through layout.
        post {
            updateAnswerTextSizing()
        }
    }

    /**
     * Starts from the current constraints of surfaceLayout and pins the title to the top, start
     * and end with the title inset. The answer list runs from the title's bottom to the parent's
     * bottom. The list has no side margin; each row carries its own horizontal margins.
     */
    private fun setConstraint(metrics: QuizSizingMetrics) {
        val constraint = ConstraintSet().apply {
            clone(surfaceLayout)
            connect(titleTextView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, metrics.titleInsetPx)
            connect(titleTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, metrics.titleInsetPx)
            connect(titleTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, metrics.titleInsetPx)
            connect(answersLinearLayout.id, ConstraintSet.TOP, titleTextView.id, ConstraintSet.BOTTOM, metrics.answersTopMarginPx)
            connect(answersLinearLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(answersLinearLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(answersLinearLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, metrics.answersBottomMarginPx)
        }
        constraint.applyTo(surfaceLayout)
    }

    /**
     * Pixel values produced by buildSizingMetrics and shared by setConstraint and the row setup in
     * addAnswers.
     */
    private data class QuizSizingMetrics(
        val titleInsetPx: Int,
        val answersTopMarginPx: Int,
        val answersBottomMarginPx: Int,
        val answerHorizontalMarginPx: Int,
        val answerVerticalMarginPx: Int,
        val answerContentVerticalInsetPx: Int,
        val answerChoiceStartInsetPx: Int,
        val answerLabelSpacingPx: Int,
        val answerLabelEndInsetPx: Int,
        val answerChoiceStrokeWidthPx: Int
    )

    /**
     * Passes the correct id and the chosen id to every AnswerView row.
     */
    private fun updateQuizResult(idCorrectAnswer: String?, myAnswer: String?,) {
        for (index in 0 until answersLinearLayout.childCount) {
            val answerView = answersLinearLayout[index] as? AnswerView ?: continue
            answerView.updateState(idCorrectAnswer, myAnswer)
        }
    }

    /**
     * Runs in a coroutine, so rows are marked and asAnswered is set after addAnswers has returned.
     * When there is no stored answer for quizId, the rows and asAnswered are left as they are.
     */
    private fun syncAnsweredState(quizId: String, idCorrectAnswer: String?) {
        JOINGraph.mainLocalScope.launch {
            if (!viewModel.isAnsweredInteraction(quizId)) {
                return@launch
            }

            val answID = viewModel.getMyAnswer(quizId)
            updateQuizResult(idCorrectAnswer, answID)
            asAnswered = idCorrectAnswer == answID
        }
    }
}
