package com.telverio.androidsdk.internal.ui.interaction.poll

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView

/**
 * One answer row of a poll: the choice text, a result bar filled in proportion to its share of the
 * votes, and the percentage at the end, hidden until a result is known.
 */
internal class PollAnswerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Drawn behind the texts and scaled from the start edge, so the bar needs no layout pass when
     * the share changes.
     */
    private val resultBar = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        pivotX = 0f
        scaleX = 0f
    }

    internal val choiceTextView = TextView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        maxLines = 2
        gravity = Gravity.CENTER
    }

    internal val percentageResponse = TextView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL
        )
        maxLines = 1
        visibility = GONE
    }

    init {
        cardElevation = 0f
        preventCornerOverlap = false
        addView(resultBar)
        addView(choiceTextView)
        addView(percentageResponse)
    }

    internal fun applySizing(choiceStartMarginPx: Int, percentageEndMarginPx: Int) {
        (choiceTextView.layoutParams as FrameLayout.LayoutParams).marginStart = choiceStartMarginPx
        (percentageResponse.layoutParams as FrameLayout.LayoutParams).marginEnd = percentageEndMarginPx
        choiceTextView.requestLayout()
        percentageResponse.requestLayout()
    }

    /**
     * Rows of a list read best aligned to the start; a lone row keeps its text centred.
     */
    internal fun anchorToStart() {
        (choiceTextView.layoutParams as FrameLayout.LayoutParams).gravity =
            Gravity.START or Gravity.CENTER_VERTICAL
        choiceTextView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        choiceTextView.requestLayout()
    }

    internal fun setA11yLabel(label: String) {
        contentDescription = label
    }

    /**
     * The colour of the result bar.
     */
    internal fun setColor(color: Int) {
        resultBar.setBackgroundColor(color)
    }

    internal fun setResponse(percent: Int) {
        percentageResponse.text = "$percent%"
        percentageResponse.visibility = VISIBLE
        resultBar.scaleX = percent.coerceIn(0, 100) / 100f
    }

    /**
     * The chosen row keeps a full bar and bold texts; the others fade, so the pick stands out
     * whether or not percentages are shown.
     */
    internal fun setAnswered() {
        alpha = 1f
        choiceTextView.setTypeface(choiceTextView.typeface, Typeface.BOLD)
        percentageResponse.setTypeface(percentageResponse.typeface, Typeface.BOLD)
    }

    internal fun setUnanswered() {
        alpha = 0.6f
    }
}
