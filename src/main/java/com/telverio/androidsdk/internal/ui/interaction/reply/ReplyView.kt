/*
 * Builds a reply card with a title, an answer field, a divider and a send button inside a
 * CardView, plus a thank-you label shown after sending. The view moves through three states held
 * in currentState: COLLAPSED at rest, EXPANDED while the field is being edited, and THANK_YOU
 * after a valid send. applyUIState sets visibility for the new state, then updateLayoutForState
 * and applySizingForState adjust layout params and sizes. Focus events drive editing: gaining
 * focus expands the view and shows the keyboard, losing it starts a delayed check that may take
 * focus back before collapsing, and clearReplyFocus ends editing at once. Text sizes, paddings and
 * margins scale with the view width against a 307 dp reference and are recomputed on layout.
 */
package com.telverio.androidsdk.internal.ui.interaction.reply

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.isEmailString
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle

/**
 * Children are created in property initializers and attached in the init block at the end, so
 * every property declared above it is set before init runs.
 */
internal class ReplyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : InteractionView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Delay before a focus loss is acted on; a focus gain within it cancels the pending check
         * in the focus listener, so brief focus hops do not collapse the view.
         */
        private const val BLUR_DEBOUNCE_MS = 180L
        /**
         * Consecutive tries to take focus back before a focus loss is accepted; the count resets
         * when editing starts.
         */
        private const val MAX_BLUR_REACQUIRE_ATTEMPTS = 3
    }

    /**
     * Current corner radius in px, replaced by setShape and reused when the field background is
     * rebuilt with a red border after an invalid send.
     */
    private var fieldCornerRadiusPx = getDp(22f)
    /**
     * Base sizes below hold at the 307 dp reference width; buildSizingMetrics multiplies each by
     * the width scale.
     */
    private val baseSurfaceVerticalPaddingDp = 8f
    private val baseContentHorizontalMarginDp = 15f
    private val baseContentVerticalMarginDp = 7f
    private val baseAnswerFieldHorizontalPaddingDp = 12f
    private val baseAnswerFieldVerticalPaddingDp = 8f
    private val baseCollapsedAnswerMinHeightDp = 46f
    private val baseExpandedAnswerMinHeightDp = 46f
    private val baseTitleTextSizeSp = 16f
    private val baseAnswerTextSizeSp = 14f
    private val baseSendTextSizeSp = 16f
    private val baseThankYouTextSizeSp = 18f

    /**
     * Width at which the scale is exactly 1; narrower or wider views scale every base size in
     * proportion.
     */
    private val replyReferenceWidthDp = 307f
    /**
     * Floor for the scale, so very narrow views never shrink sizes below 30 percent of base.
     */
    private val minReplyCoef = 0.3f
    /**
     * One snapshot of all scaled sizes for a given scale; text sizes stay in sp and the rest are
     * converted to px.
     */
    private data class ReplySizingMetrics(
        val scale: Float,
        val titleTextSizeSp: Float,
        val answerTextSizeSp: Float,
        val sendTextSizeSp: Float,
        val thankYouTextSizeSp: Float,
        val surfaceVerticalPaddingPx: Int,
        val contentHorizontalMarginPx: Int,
        val contentVerticalMarginPx: Int,
        val answerHorizontalPaddingPx: Int,
        val answerVerticalPaddingPx: Int,
        val collapsedAnswerMinHeightPx: Int,
        val expandedAnswerMinHeightPx: Int
    )

    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Receives the trimmed answer only after it passes validation in the send handler.
     */
    var onAnswerSubmitted: ((String) -> Unit)? = null
    var onInteractionError: ((Int, String) -> Unit)? = null
    /**
     * Called with true when the field first gains focus in an edit session and with false when
     * editing ends, by the blur check or by clearReplyFocus.
     */
    var onTextEditing: (Boolean) -> Unit = {}
    var setInitPosition: (() -> Unit)? = null
    var setZoomPosition: (() -> Unit)? = null

    /**
     * isEditing tracks the edit session, while wantsEdit records whether editing is still
     * requested, letting the blur check tell a requested exit (false) from a stray focus loss
     * (true).
     */
    private var isEditing = false
    private var wantsEdit = false
    /**
     * At most one blur check is pending; scheduling a new one or cancelling removes the old one
     * with removeCallbacks.
     */
    private var pendingBlur: Runnable? = null
    private var blurReacquireAttempts = 0

    /**
     * Last applied scale and state, used by applySizingForState to skip repeat work; the state is
     * null until the first sizing pass, so that pass always runs.
     */
    private var appliedInteractionScale = 1f
    private var appliedSizingState: ReplyViewState? = null
    /**
     * Starting values until the first sizing pass replaces them with scaled metrics.
     */
    private var appliedSurfaceVerticalPadding = getDp(10)
    private var appliedCollapsedAnswerMinHeight = getDp(44)
    private var appliedExpandedAnswerMinHeight = getDp(44)

    /**
     * Setting this redraws the corner radius at once; the initial value is assigned directly and
     * does not pass through the setter, so applyStaticMetrics applies it later.
     */
    internal var shape: String? = ""
        set(value) {
            field = value
            setShape(value)
        }

    val titleTextView = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityHeading(this, true)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTitleTextSizeSp)
    }

    val answerEditText = EditText(context).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        setTextColor(Color.BLACK)
        filters = arrayOf(InputFilter.LengthFilter(280))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseAnswerTextSizeSp)
        minimumHeight = appliedCollapsedAnswerMinHeight
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        isSingleLine = true

        // Only the first focus gain of an edit session expands the view; later gains, such as
        // focus taken back by the blur check, just cancel the pending check and leave
        // blurReacquireAttempts unchanged.
        onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                wantsEdit = true
                pendingBlur?.let { removeCallbacks(it) }
                pendingBlur = null
                if (isEditing.not()) {
                    blurReacquireAttempts = 0
                    isEditing = true
                    onTextEditing(true)
                    applyUIState(ReplyViewState.EXPANDED)
                    // Posted so the keyboard request runs after the focus change and the state
                    // switch have been handled.
                    v.post { imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT) }
                }
            } else {
                scheduleBlurCheck()
            }
        }

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Rebuilding the background through setShape also drops the red error border, so
            // typing after an invalid send restores the normal field.
            override fun afterTextChanged(s: Editable?) {
                setShape(shape)
            }
        })

        // A click while the field already holds focus still calls enterEditMode, which asks for
        // the keyboard again.
        setOnClickListener {
            enterEditMode()
        }
    }

    val dividerView = View(context).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            getDp(1)
        )
        visibility = GONE
    }

    val drawableSend = ContextCompat.getDrawable(context, R.drawable.ic_send)

    val sendButton = ReplyButton(context).apply {
        id = View.generateViewId()
        visibility = GONE
        background = null
        setLeftIcon(drawableSend)
        contentDescription = context.getString(R.string.join_accessibility_send)
    }

    /**
     * Zero height together with the weight set later lets the label fill the space left in the
     * surface while it is shown.
     */
    val thankYouTextView = TextView(context).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        )
        maxLines = 2
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        visibility = GONE
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_SP, baseThankYouTextSizeSp)
    }

    /**
     * Fills this view; its background is transparent and its corner radius follows setShape.
     */
    internal val surfaceCard = CardView(context).apply {
        id = View.generateViewId()
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        applyInteractionSurfaceStyle()
        setCardBackgroundColor(Color.TRANSPARENT)
    }

    internal val surfaceLayout = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        gravity = Gravity.CENTER
    }

    private var currentState = ReplyViewState.COLLAPSED
    private val sendFadeInDurationMs = 600L
    private val thankYouFadeDurationMs = 300L

    private enum class ReplyViewState {
        COLLAPSED,
        EXPANDED,
        THANK_YOU
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The scale depends on the current width, so sizes are recomputed on each layout;
        // applySizingForState returns early when neither state nor scale has changed, so repeated
        // layouts do not keep requesting new passes.
        applySizingForState(currentState)
        // Posted so the sizes set during this layout pass take effect in a later pass. Only a
        // changed frame posts it, since the request lays this view out again.
        if (changed) post { surfaceLayout.requestLayout() }
    }

    /**
     * Float dp to integer px through the Double form of getDp.
     */
    private fun dpInt(value: Float) = value.toDouble().getDp()

    /**
     * Every state uses the same width-based scale; the state only keys the skip check in
     * applySizingForState.
     */
    private fun scaleForState(state: ReplyViewState): Float = replyCoef()

    /**
     * Uses the measured width in dp; before measurement it falls back to size.first, taken as dp,
     * then to the reference width, which gives a scale of 1. Example: 614 px at density 2 is 307
     * dp, scale 1.0; 184 px is 92 dp, 0.2997, raised to 0.3.
     */
    private fun replyCoef(): Float {
        // Guards the division against a zero density.
        val density = resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
        val widthDp = when {
            width > 0 -> width / density
            size.first > 0 -> size.first.toFloat()
            else -> replyReferenceWidthDp
        }
        return (widthDp / replyReferenceWidthDp).coerceAtLeast(minReplyCoef)
    }

    /**
     * Text never goes below 1 sp and dp sizes never below 0.5 dp before conversion; at scale 0.3 a
     * 16 sp title becomes 4.8 sp and 8 dp padding becomes 2.4 dp.
     */
    private fun toSp(scale: Float, base: Float) = (base * scale).coerceAtLeast(1f)
    private fun toPx(scale: Float, baseDp: Float) = dpInt((baseDp * scale).coerceAtLeast(0.5f))

    private fun buildSizingMetrics(scale: Float): ReplySizingMetrics {
        return ReplySizingMetrics(
            scale = scale,
            titleTextSizeSp = toSp(scale, baseTitleTextSizeSp),
            answerTextSizeSp = toSp(scale, baseAnswerTextSizeSp),
            sendTextSizeSp = toSp(scale, baseSendTextSizeSp),
            thankYouTextSizeSp = toSp(scale, baseThankYouTextSizeSp),
            surfaceVerticalPaddingPx = toPx(scale, baseSurfaceVerticalPaddingDp),
            contentHorizontalMarginPx = toPx(scale, baseContentHorizontalMarginDp),
            contentVerticalMarginPx = toPx(scale, baseContentVerticalMarginDp),
            answerHorizontalPaddingPx = toPx(scale, baseAnswerFieldHorizontalPaddingDp),
            answerVerticalPaddingPx = toPx(scale, baseAnswerFieldVerticalPaddingDp),
            collapsedAnswerMinHeightPx = toPx(scale, baseCollapsedAnswerMinHeightDp),
            expandedAnswerMinHeightPx = toPx(scale, baseExpandedAnswerMinHeightDp)
        )
    }

    /**
     * Recomputes all scaled sizes, pushes them into the children and requests layout on each. It
     * skips everything when the state is the same as last time and the scale moved by less than
     * 0.01.
     */
    private fun applySizingForState(state: ReplyViewState) {
        val targetScale = scaleForState(state)
        if (appliedSizingState == state && kotlin.math.abs(targetScale - appliedInteractionScale) < 0.01f) return

        val metrics = buildSizingMetrics(targetScale)

        // Stored so updateLayoutForState can choose the matching min height without rebuilding
        // metrics.
        appliedInteractionScale = metrics.scale
        appliedSizingState = state
        appliedSurfaceVerticalPadding = metrics.surfaceVerticalPaddingPx
        appliedCollapsedAnswerMinHeight = metrics.collapsedAnswerMinHeightPx
        appliedExpandedAnswerMinHeight = metrics.expandedAnswerMinHeightPx

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.titleTextSizeSp)
        answerEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.answerTextSizeSp)
        sendButton.setTextSize(metrics.sendTextSizeSp)
        thankYouTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.thankYouTextSizeSp)

        answerEditText.setPadding(
            metrics.answerHorizontalPaddingPx,
            metrics.answerVerticalPaddingPx,
            metrics.answerHorizontalPaddingPx,
            metrics.answerVerticalPaddingPx
        )

        // THANK_YOU reuses the collapsed height; the field is hidden in that state.
        val answerMinHeightPx = when (state) {
            ReplyViewState.COLLAPSED -> metrics.collapsedAnswerMinHeightPx
            ReplyViewState.EXPANDED -> metrics.expandedAnswerMinHeightPx
            ReplyViewState.THANK_YOU -> metrics.collapsedAnswerMinHeightPx
        }
        answerEditText.minimumHeight = answerMinHeightPx

        // The thank-you label runs edge to edge vertically, so that state gets no vertical
        // padding.
        val surfacePadding = if (state == ReplyViewState.THANK_YOU) 0 else metrics.surfaceVerticalPaddingPx
        surfaceLayout.setPadding(0, surfacePadding, 0, surfacePadding)

        (titleTextView.layoutParams as? LinearLayout.LayoutParams)?.apply {
            setMargins(
                metrics.contentHorizontalMarginPx,
                metrics.contentVerticalMarginPx,
                metrics.contentHorizontalMarginPx,
                metrics.contentVerticalMarginPx
            )
        }

        (answerEditText.layoutParams as? LinearLayout.LayoutParams)?.apply {
            setMargins(
                metrics.contentHorizontalMarginPx,
                metrics.contentVerticalMarginPx,
                metrics.contentHorizontalMarginPx,
                metrics.contentVerticalMarginPx
            )
        }

        (dividerView.layoutParams as? LinearLayout.LayoutParams)?.apply {
            setMargins(
                metrics.contentHorizontalMarginPx,
                metrics.contentVerticalMarginPx,
                metrics.contentHorizontalMarginPx,
                0
            )
        }

        // The icon side follows the send text size in px: 32 px text gives a 38 px icon.
        val sendButtonSize = (sendButton.textView.textSize * 1.2f).toInt()
        sendButton.setIconSize(sendButtonSize, sendButtonSize)

        titleTextView.requestLayout()
        answerEditText.requestLayout()
        dividerView.requestLayout()
        sendButton.requestLayout()
        thankYouTextView.requestLayout()
    }

    /**
     * Sets the unscaled starting layout params, paddings and margins, then the corner radius;
     * later sizing passes overwrite most of these with scaled values.
     */
    private fun applyStaticMetrics() {
        sendButton.setTextSize(baseSendTextSizeSp)
        val sendButtonSize = (sendButton.textView.textSize * 1.2f).toInt()

        (sendButton.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        sendButton.setLeftIcon(drawableSend)
        sendButton.setIconSize(sendButtonSize, sendButtonSize)

        surfaceLayout.setPadding(0, appliedSurfaceVerticalPadding, 0, appliedSurfaceVerticalPadding)

        (titleTextView.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            setMargins(
                dpInt(baseContentHorizontalMarginDp),
                dpInt(baseContentVerticalMarginDp),
                dpInt(baseContentHorizontalMarginDp),
                dpInt(baseContentVerticalMarginDp)
            )
        }

        (answerEditText.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            setMargins(
                dpInt(baseContentHorizontalMarginDp),
                dpInt(baseContentVerticalMarginDp),
                dpInt(baseContentHorizontalMarginDp),
                dpInt(baseContentVerticalMarginDp)
            )
        }

        answerEditText.setPadding(
            dpInt(baseAnswerFieldHorizontalPaddingDp),
            dpInt(baseAnswerFieldVerticalPaddingDp),
            dpInt(baseAnswerFieldHorizontalPaddingDp),
            dpInt(baseAnswerFieldVerticalPaddingDp)
        )

        (dividerView.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = getDp(1)
            setMargins(
                dpInt(baseContentHorizontalMarginDp),
                dpInt(baseContentVerticalMarginDp),
                dpInt(baseContentHorizontalMarginDp),
                0
            )
        }

        (thankYouTextView.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = 0
            weight = 1f
            setMargins(
                getDp(1),
                0,
                getDp(1),
                0
            )
        }

        setShape(shape)
    }

    /**
     * Posts the focus request so it runs after the current click handling; a new focus gain then
     * expands the view through the focus listener. The keyboard is also requested here because a
     * field that already has focus gets no new focus event.
     */
    private fun enterEditMode() {
        wantsEdit = true
        blurReacquireAttempts = 0
        answerEditText.post {
            if (answerEditText.requestFocus()) {
                imm.showSoftInput(answerEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Replaces any pending check with one that runs after BLUR_DEBOUNCE_MS and does nothing if
     * focus has come back. Otherwise, while editing is still wanted and the view is attached and
     * visible, it asks for focus again. The count resets only when editing starts, so the fourth
     * loss that outlasts the delay in one session ends editing.
     */
    private fun scheduleBlurCheck() {
        pendingBlur?.let { removeCallbacks(it) }
        val runnable = Runnable {
            pendingBlur = null
            if (answerEditText.hasFocus()) return@Runnable

            // While editing is still wanted, try to take the focus back a limited number of times before collapsing.
            if (wantsEdit && isAttachedToWindow && visibility == VISIBLE) {
                if (blurReacquireAttempts < MAX_BLUR_REACQUIRE_ATTEMPTS) {
                    blurReacquireAttempts++
                    answerEditText.requestFocus()
                    return@Runnable
                }
            }

            if (isEditing) {
                isEditing = false
                onTextEditing(false)
                // The thank-you state is kept; collapsing would bring the answer field back.
                if (currentState != ReplyViewState.THANK_YOU) {
                    applyUIState(ReplyViewState.COLLAPSED)
                }
            }
        }
        pendingBlur = runnable
        postDelayed(runnable, BLUR_DEBOUNCE_MS)
    }

    /**
     * Ends editing at once: wantsEdit false stops the blur check from taking focus back, and the
     * keyboard is hidden before focus is cleared. clearFocus fires the focus listener, which posts
     * a new blur check; by the time it runs isEditing is already false, so it changes nothing.
     * completion runs synchronously at the end.
     */
    fun clearReplyFocus(completion: () -> Unit = {}) {
        wantsEdit = false
        pendingBlur?.let { removeCallbacks(it) }
        pendingBlur = null
        imm.hideSoftInputFromWindow(answerEditText.windowToken, 0)
        answerEditText.clearFocus()
        if (isEditing) {
            isEditing = false
            onTextEditing(false)
            if (currentState != ReplyViewState.THANK_YOU) {
                applyUIState(ReplyViewState.COLLAPSED)
            }
        }
        completion()
    }

    /**
     * Drops the pending blur check so it cannot run on a detached view.
     */
    override fun onDetachedFromWindow() {
        wantsEdit = false
        pendingBlur?.let { removeCallbacks(it) }
        pendingBlur = null
        super.onDetachedFromWindow()
    }

    /**
     * Maps a field type, ignoring case, to an input type: "tel" to phone and "email" to an email
     * address keyboard. Null and any other value leave the current input type. The send handler's
     * email check compares against exactly the email flags set here.
     */
    fun EditText.configureEditText(fieldType: String?) {
        when (fieldType?.lowercase()) {
            "tel" -> inputType = InputType.TYPE_CLASS_PHONE
            "email" -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "text", null -> return
            else -> return
        }
    }

    /**
     * Sets visibility for the new state, then layout params, then sizes, then requests layout.
     * Fades run only on an actual state change, so repeated calls with the same state do not
     * restart them. applySizingForState runs after updateLayoutForState so freshly computed min
     * heights replace the stored ones used there.
     */
    private fun applyUIState(state: ReplyViewState) {
        val previousState = currentState
        currentState = state
        when (state) {
            ReplyViewState.COLLAPSED -> {
                titleTextView.visibility = VISIBLE
                answerEditText.visibility = VISIBLE
                dividerView.visibility = GONE
                sendButton.visibility = GONE
                thankYouTextView.visibility = GONE
                // Stops any running fade and restores full opacity so the next expansion starts
                // from a known alpha.
                sendButton.animate().cancel()
                sendButton.alpha = 1f
            }
            ReplyViewState.EXPANDED -> {
                titleTextView.visibility = VISIBLE
                answerEditText.visibility = VISIBLE
                dividerView.visibility = VISIBLE
                sendButton.visibility = VISIBLE
                thankYouTextView.visibility = GONE
                if (previousState != ReplyViewState.EXPANDED) {
                    sendButton.animate().cancel()
                    sendButton.alpha = 0f
                    sendButton.animate()
                        .alpha(1f)
                        .setDuration(sendFadeInDurationMs)
                        .start()
                }
            }
            ReplyViewState.THANK_YOU -> {
                titleTextView.visibility = VISIBLE
                answerEditText.visibility = GONE
                dividerView.visibility = GONE
                sendButton.visibility = GONE
                thankYouTextView.visibility = VISIBLE
                if (previousState != ReplyViewState.THANK_YOU) {
                    thankYouTextView.animate().cancel()
                    thankYouTextView.alpha = 0f
                    thankYouTextView.animate()
                        .alpha(1f)
                        .setDuration(thankYouFadeDurationMs)
                        .start()
                }
            }
        }

        updateLayoutForState(state)
        applySizingForState(state)
        requestLayout()
    }

    /**
     * Switches the field between one line with vertically centred text when collapsed and up to
     * four lines anchored at the top otherwise; the min height comes from the last sizing pass.
     */
    private fun updateLayoutForState(state: ReplyViewState) {
        surfaceLayout.gravity = Gravity.TOP

        (titleTextView.layoutParams as? LinearLayout.LayoutParams)?.apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            when (state) {
                ReplyViewState.COLLAPSED -> {
                    height = LinearLayout.LayoutParams.WRAP_CONTENT
                    weight = 0f
                }
                ReplyViewState.EXPANDED, ReplyViewState.THANK_YOU -> {
                    height = LinearLayout.LayoutParams.WRAP_CONTENT
                    weight = 0f
                }
            }
        }

        (answerEditText.layoutParams as? LinearLayout.LayoutParams)?.apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            weight = 0f
        }

        titleTextView.maxLines = 3
        answerEditText.gravity = if (state == ReplyViewState.COLLAPSED) {
            Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            Gravity.START or Gravity.TOP
        }
        answerEditText.minimumHeight = if (state == ReplyViewState.COLLAPSED) {
            appliedCollapsedAnswerMinHeight
        } else {
            appliedExpandedAnswerMinHeight
        }
        // Set before maxLines because changing isSingleLine also resets the line limits; maxLines
        // then applies the final limit.
        answerEditText.isSingleLine = state == ReplyViewState.COLLAPSED
        answerEditText.minLines = 1
        answerEditText.maxLines = if (state == ReplyViewState.COLLAPSED) 1 else 4

        (thankYouTextView.layoutParams as? LinearLayout.LayoutParams)?.apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = if (state == ReplyViewState.THANK_YOU) 0 else LinearLayout.LayoutParams.WRAP_CONTENT
            weight = if (state == ReplyViewState.THANK_YOU) 1f else 0f
        }
    }

    /**
     * Maps the shape name to a corner radius: "pill" and any unlisted value give 22 dp, "sharp" 0
     * and "rounded" 12 dp. The radius goes to the card, to the surface background when that is a
     * GradientDrawable, and to a rebuilt field background, which drops any error border.
     */
    private fun setShape(shapeType: String?) {
        fieldCornerRadiusPx = when (shapeType) {
            "pill" -> getDp(22f)
            "sharp" -> 0f
            "rounded" -> getDp(12f)
            else -> getDp(22f)
        }
        surfaceCard.setRadius(fieldCornerRadiusPx)
        (surfaceLayout.background as? GradientDrawable)?.cornerRadius = fieldCornerRadiusPx
        answerEditText.background = createFieldBackground(fieldCornerRadiusPx)
    }

    /**
     * Builds a fresh background on each call. The stroke is always 1 dp wide and stays transparent
     * unless showRedBorder is set, so showing the error border does not change the field size.
     */
    private fun createFieldBackground(radius: Float, showRedBorder: Boolean = false) =
        GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(Color.parseColor("#80A0A0A0"))
            cornerRadius = radius
            setStroke(getDp(1), if (showRedBorder) Color.RED else Color.TRANSPARENT)
        }

    /**
     * Children are added before applyStaticMetrics because its non-null layout param casts rely on
     * addView having assigned LinearLayout.LayoutParams to children that had none.
     */
    init {
        addView(surfaceCard)
        surfaceCard.addView(surfaceLayout)
        surfaceLayout.addView(titleTextView)
        surfaceLayout.addView(answerEditText)
        surfaceLayout.addView(dividerView)
        surfaceLayout.addView(sendButton)
        surfaceLayout.addView(thankYouTextView)
        applyStaticMetrics()
        applyUIState(ReplyViewState.COLLAPSED)

        // Taps on this view or on the card toggle editing, except once the thank-you label is
        // visible.
        val onReplySurfaceClick = OnClickListener {
            if (thankYouTextView.visibility != VISIBLE) {
                if (isEditing) {
                    clearReplyFocus()
                } else {
                    enterEditMode()
                }
            }
        }
        this.setOnClickListener(onReplySurfaceClick)
        surfaceCard.setOnClickListener(onReplySurfaceClick)

        // The trimmed answer must be non-empty, and when the field uses the email input type it
        // must also pass isEmailString.
        sendButton.setOnClickListener {
            val answer = answerEditText.text?.toString().orEmpty().trim()

            val isInvalid =
                (answerEditText.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) && !answer.isEmailString(
                )) || answer.isEmpty()

            if (isInvalid) {
                answerEditText.background = createFieldBackground(fieldCornerRadiusPx, true)

                // Shake the whole view to signal an invalid answer.
                val shakeAnim = ObjectAnimator.ofFloat(
                    this,
                    "translationX",
                    0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f
                ).apply {
                    // Offsets in px along x shrink from 25 to 0 over 500 ms, so the view ends
                    // where it started.
                    duration = 500
                }
                shakeAnim.start()

                // Returns without submitting; the red border stays until the text changes or
                // setShape runs.
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                return@setOnClickListener
            }

            // Swaps the send icon for a check icon whose side follows the current send text size,
            // like the send icon.
            val circleCheckDrawable =
                ContextCompat.getDrawable(context, R.drawable.ic_circle_check)?.apply {
                    val size = (sendButton.textView.textSize * 1.2).toInt()
                    setBounds(0, 0, size, size)
                }
            circleCheckDrawable?.let { sendButton.setLeftIcon(it) }

            // The answer is reported first, then the state becomes THANK_YOU before
            // clearReplyFocus runs, so clearReplyFocus finds THANK_YOU and does not collapse the
            // view.
            onAnswerSubmitted?.invoke(answer)
            applyUIState(ReplyViewState.THANK_YOU)
            clearReplyFocus {
                // Clearing the text fires afterTextChanged, which rebuilds the field background
                // through setShape.
                answerEditText.text?.clear()
                answerEditText.visibility = GONE
                thankYouTextView.visibility = VISIBLE
            }
        }
    }
}
