package com.telverio.androidsdk.internal.ui.interaction.quiz

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import com.telverio.androidsdk.internal.ui.getDp

/**
 * One answer row of a quiz: a letter badge and the answer text. QuizView fills the background,
 * so it is a GradientDrawable of the row's own.
 */
internal class AnswerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var answerId: String = ""

    internal val choiceTextView = TextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        maxLines = 1
    }

    internal val labelTextView = TextView(context).apply {
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        maxLines = 2
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = 8.getDp().toFloat()
        }
        addView(choiceTextView)
        addView(labelTextView)
    }

    internal fun applySizing(
        contentVerticalInsetPx: Int,
        choiceStartInsetPx: Int,
        labelSpacingPx: Int,
        labelEndInsetPx: Int,
    ) {
        setPadding(choiceStartInsetPx, contentVerticalInsetPx, labelEndInsetPx, contentVerticalInsetPx)
        // The badge is drawn as a circle around the letter, so it gets equal room on every side.
        val badgeInset = labelSpacingPx / 2
        choiceTextView.setPadding(badgeInset, badgeInset, badgeInset, badgeInset)
        (labelTextView.layoutParams as LayoutParams).marginStart = labelSpacingPx
    }

    /**
     * Letters follow the row order: 0 gives "A", 25 gives "Z"; other indexes have no letter.
     */
    internal fun choiceText(index: Int): String? =
        if (index in 0..25) ('A' + index).toString() else null

    internal fun setAnswerId(id: String) {
        answerId = id
    }

    /**
     * The correct row turns green and a wrong pick red, so the result shows on every row; the
     * rows that are neither fade.
     */
    internal fun updateState(idCorrectAnswer: String?, myAnswer: String?) {
        val fill = background as? GradientDrawable
        when (answerId) {
            idCorrectAnswer -> fill?.setColor(CORRECT_COLOR.toColorInt())
            myAnswer -> fill?.setColor(WRONG_COLOR.toColorInt())
            else -> alpha = 0.6f
        }
    }

    private companion object {
        const val CORRECT_COLOR = "#CC2E7D32"
        const val WRONG_COLOR = "#CCC62828"
    }
}
