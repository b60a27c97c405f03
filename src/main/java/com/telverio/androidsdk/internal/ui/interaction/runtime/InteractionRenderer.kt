/*
 * Turns a list of interaction models into overlay views on the host canvas and routes their events
 * back to the host. bind first clears the coordinator and then sends each interaction, by its type
 * string, to a builder. Each builder sizes its view from design dimensions through the
 * coordinator, styles it from the model, and attaches hooks that reach host.callbacks, either
 * directly or through listener and action objects that receive this renderer. It then sets timing
 * and rotation, adds the view through the coordinator and positions it. Every view starts GONE.
 * Reply interactions also get a dimming layer and a cancel button constrained on the canvas, and
 * shopping views can open an add-to-cart popup in a separate overlay container. The only state
 * kept here is a weak map of reply engaging times that have already been normalized.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView
import java.util.WeakHashMap

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible

import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.QuizzesInteraction
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.data.model.ShoppingVariantData
import com.telverio.androidsdk.internal.ui.convertAlpha
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.withAlpha
import com.telverio.androidsdk.internal.ui.interaction.getStyle
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView
import com.telverio.androidsdk.internal.ui.interaction.quiz.QuizView
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingItemView
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingListView
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.AddToCartPopupView
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView

/**
 * Tag used to find a popup already in the overlay container, so a new popup replaces the earlier
 * one instead of stacking on it.
 */
private const val ADD_TO_CART_POPUP_TAG = "addToCartPopup"

/**
 * Builds and binds all interactive SDK overlays into the host renderer canvas.
 */
internal class InteractionRenderer(
    internal val host: InteractionRendererHost,
    internal val coordinator: InteractionCanvasCoordinator,
) {
    /**
     * Remembers the value normalizeReplyEngagingTime last wrote for each reply view, so a later
     * call can tell an elapsed duration from a fresh start timestamp. The keys are weak, so reply
     * views dropped after a clear do not need to be removed from the map by hand.
     */
    private val normalizedReplyTimes = WeakHashMap<ReplyView, Long>()
    /**
     * Clears existing interactions and builds every supported interaction represented in [interactions].
     */
    fun bind(interactions: List<Interaction>) {
        // Clearing first means rebinding replaces the earlier overlays rather than adding to them.
        coordinator.clear()
        // Views are built in list order. Type strings not listed below are skipped silently. The
        // type string must match the model's class, because each as cast throws ClassCastException
        // on a mismatch.
        interactions.forEach { interaction ->
            when (interaction.type) {
                "binaryPoll" -> addBinaryPollInteraction(interaction as BinaryPollInteraction)
                "shopping" -> addShoppingInteraction(interaction as ShoppingInteraction)
                "cta" -> addCtaInteraction(interaction as CtaInteraction)
                "quiz" -> addQuizInteraction(interaction as QuizzesInteraction)
                "reply" -> addReplyInteraction(interaction as ReplyInteraction)
                "multiplePoll" -> addMultiplePollInteraction(interaction as MultiplePollInteraction)
            }
        }
    }

    /**
     * Clears all currently bound interactive overlays.
     */
    fun clear() {
        coordinator.clear()
    }

    /**
     * Forwards the latest visibility state to the canvas coordinator.
     */
    fun updateVisibility(state: InteractionVisibilityState) {
        coordinator.updateVisibility(state)
    }

    /**
     * Builds a call-to-action button. It returns without adding anything when the model has no
     * data.
     */
    private fun addCtaInteraction(interaction: CtaInteraction) {
        val data = interaction.data ?: return
        // Canvas pixel size, used for the layout params. The raw design size is kept separately in
        // size.
        val width = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height)
        // The design size is truncated to Int, so 120.7 becomes 120. A missing position gives 0.
        val designWidth = interaction.position?.width?.toInt() ?: 0
        val designHeight = interaction.position?.height?.toInt() ?: 0
        val ctaView = CtaView(host.context).apply {
            id = View.generateViewId()
            interactionId = interaction.id.orEmpty()
            // The position stays in design units. A missing left or top becomes 0.
            position = Pair(interaction.position?.left ?: 0f, interaction.position?.top ?: 0f)
            layoutParams = ViewGroup.LayoutParams(width, height)
            // The view starts hidden. Nothing in this method makes it visible.
            visibility = View.GONE
            size = Pair(designWidth, designHeight)
            shape = data.shape
            labelTextView.text = data.text
            // Falls back to 16 when the font or its size is missing.
            val fontSize = data.font?.fontSize?.toFloat() ?: 16f
            applySizing(fontSize)
            // The typeface is null when the model has no font.
            labelTextView.typeface = data.font?.let { it.getStyle(host.interactionFont) }
            val isUnderline = data.font?.emphasis?.underline == true
            if (isUnderline) {
                // OR-ing the flag keeps the paint flags already set and adds the underline.
                labelTextView.paintFlags = labelTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            setOnClickListener {
                host.callbacks.onCtaClicked(this, interaction, data)
            }
        }

        with(ctaView.cardLayout) {
            // The color list is read as red, green, blue at indices 0 to 2, with alpha at index 3
            // passed through convertAlpha. Any missing channel defaults to 255. For example, [20,
            // 40, 60] gives red 20, green 40, blue 60, with alpha taken from convertAlpha(null).
            setCardBackgroundColor(
                Color.argb(
                    data.color.getOrNull(3).convertAlpha(),
                    data.color.getOrNull(0)?.toInt() ?: 255,
                    data.color.getOrNull(1)?.toInt() ?: 255,
                    data.color.getOrNull(2)?.toInt() ?: 255
                )
            )
        }

        // Icons are applied only when showIcon is exactly true. A null or false value leaves the
        // view's own icons untouched, even if icon data is present.
        if (data.showIcon == true) {
            data.startIcon?.let {
                ctaView.startIcon = it
            }
            data.endIcon?.let {
                ctaView.endIcon = it
            }
        }

        // An explicit text color wins when the list is non-empty. Otherwise the color depends on
        // backgroundMode: "dark" gives white, and any other value, including null, gives the fixed
        // hex color.
        val textColor = if (!data.textColor.isNullOrEmpty()) {
            Color.argb(
                data.textColor.getOrNull(3).convertAlpha(),
                data.textColor.getOrNull(0)?.toInt() ?: 255,
                data.textColor.getOrNull(1)?.toInt() ?: 255,
                data.textColor.getOrNull(2)?.toInt() ?: 255
            )
        } else {
            if (data.backgroundMode == "dark") Color.WHITE else "#141414".toColorInt()
        }

        // The label and both icon images share one color, so the icons always match the text.
        ctaView.labelTextView.setTextColor(textColor)
        ctaView.startImageView.setColorFilter(textColor)
        ctaView.endImageView.setColorFilter(textColor)
        // The visible and exit hooks are listener objects that receive this renderer, the view,
        // the interaction and its data.
        ctaView.onInteractionVisible = CtaVisibleListener(this, ctaView, interaction, data)
        ctaView.onInteractionExit = CtaExitListener(this, ctaView, interaction, data)
        // Unlike the other interaction types, the CTA timing is not narrowed by 0.01 at each end.
        // A missing end becomes Float.MAX_VALUE, so the CTA never times out.
        ctaView.timing = Pair(interaction.timing?.start ?: 0f, interaction.timing?.end ?: Float.MAX_VALUE)
        interaction.position?.rotation?.let { ctaView.rotation = it }
        coordinator.addInteractionView(ctaView)
        coordinator.applyInteractionPosition(ctaView, interaction.position?.left, interaction.position?.top)
    }

    /**
     * Builds a quiz. It returns without adding anything when data is null.
     */
    private fun addQuizInteraction(interaction: QuizzesInteraction) {
        val data = interaction.data ?: return
        val width = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height)
        val designWidth = interaction.position?.width?.toInt() ?: 0
        val designHeight = interaction.position?.height?.toInt() ?: 0
        val quizView = QuizView(host.context).apply {
            id = View.generateViewId()
            interactionId = interaction.id.orEmpty()
            position = Pair(interaction.position?.left ?: 0f, interaction.position?.top ?: 0f)
            layoutParams = ViewGroup.LayoutParams(width, height)
            visibility = View.GONE
            size = Pair(designWidth, designHeight)
            playerInteractionFont = host.interactionFont

            // mutate() gives this view its own copy of the shared drawable, so the stroke and fill
            // set below do not change other users of bg_interaction.
            surfaceLayout.background = ContextCompat.getDrawable(context, R.drawable.bg_interaction)?.mutate()
            (surfaceLayout.background as? GradientDrawable)?.apply {
                // The stroke reuses the fill's RGB channels but with the fixed alpha 102 instead
                // of the model's alpha.
                setStroke(
                    getDp(2),
                    Color.argb(
                        102,
                        data.color.getOrNull(0)?.toInt() ?: 255,
                        data.color.getOrNull(1)?.toInt() ?: 255,
                        data.color.getOrNull(2)?.toInt() ?: 255
                    )
                )
                setColor(
                    Color.argb(
                        data.color.getOrNull(3).convertAlpha(),
                        data.color.getOrNull(0)?.toInt() ?: 255,
                        data.color.getOrNull(1)?.toInt() ?: 255,
                        data.color.getOrNull(2)?.toInt() ?: 255
                    )
                )
            }

            val title = data.title
            titleTextView.text = title?.value
            titleTextView.contentDescription = title?.value
            // The title size falls back to 20 when missing and is passed through titleTextSizeSp
            // before being applied in sp.
            val fontSize = title?.font?.fontSize?.toFloat() ?: 20f
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp(fontSize))
            titleTextView.typeface = title?.font?.let { it.getStyle(host.interactionFont) }
            titleTextView.setTextColor(
                Color.argb(
                    title?.color?.getOrNull(3).convertAlpha(),
                    title?.color?.getOrNull(0)?.toInt() ?: 255,
                    title?.color?.getOrNull(1)?.toInt() ?: 255,
                    title?.color?.getOrNull(2)?.toInt() ?: 255,
                )
            )
            val isUnderline = title?.font?.emphasis?.underline == true
            if (isUnderline) {
                titleTextView.paintFlags = titleTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }

            // The quiz has no listener classes of its own, so its hooks call the host directly.
            onInteractionVisible = {
                host.callbacks.onQuizVisible(this, interaction, data)
            }
            // The answered option's index and the option count are passed to the host unchanged.
            quizAnswered = { index, size ->
                host.callbacks.onQuizAnswered(this, interaction, data, index, size)
            }
            quizCompleted = { isCorrectAnswer ->
                host.callbacks.onQuizCompleted(this, interaction, data, isCorrectAnswer)
            }
            quizError = { code, message ->
                host.callbacks.onQuizError(this, interaction, data, code, message)
            }
            onInteractionExit = {
                host.callbacks.onQuizExit(this, interaction, data)
            }
            // The answers are built from the quiz data and the interaction id after every hook has
            // been assigned.
            addAnswers(quizId = interaction.id.orEmpty(), data = data)
            // The window is narrowed by 0.01 at each end, so start 2 and end 5 become 2.01 and
            // 4.99. A missing end stays at Float.MAX_VALUE, because subtracting 0.01f cannot
            // change a float that large.
            timing = Pair((interaction.timing?.start ?: 0f) + .01f, (interaction.timing?.end ?: Float.MAX_VALUE) - .01f)
            interaction.position?.rotation?.let { rotation = it }
        }

        coordinator.addInteractionView(quizView)
        coordinator.applyInteractionPosition(quizView, interaction.position?.left, interaction.position?.top)
    }

    /**
     * Builds a two-option poll. It returns without adding anything when data is null.
     */
    private fun addBinaryPollInteraction(interaction: BinaryPollInteraction) {
        val data = interaction.data ?: return
        val width = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        // The canvas height is the design height plus getDp(20) of extra room. The design size
        // stored in size does not include this extra.
        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height) + getDp(20)
        val designWidth = interaction.position?.width?.toInt() ?: 0
        val designHeight = interaction.position?.height?.toInt() ?: 0

        val binaryPollView = BinaryPollView(host.context).apply {
            id = View.generateViewId()
            interactionId = interaction.id.orEmpty()
            position = Pair(interaction.position?.left ?: 0f, interaction.position?.top ?: 0f)
            layoutParams = ViewGroup.LayoutParams(width, height)
            visibility = View.GONE
            size = Pair(designWidth, designHeight)
            playerInteractionFont = host.interactionFont

            val title = data.title
            titleTextView.text = title?.value
            val fontSize = title?.font?.fontSize?.toFloat() ?: 20f
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp(fontSize))
            titleTextView.typeface = title?.font?.let { it.getStyle(host.interactionFont) }
            titleTextView.setTextColor(
                Color.argb(
                    title?.color?.getOrNull(3).convertAlpha(),
                    title?.color?.getOrNull(0)?.toInt() ?: 255,
                    title?.color?.getOrNull(1)?.toInt() ?: 255,
                    title?.color?.getOrNull(2)?.toInt() ?: 255,
                )
            )
            val isUnderline = title?.font?.emphasis?.underline == true
            if (isUnderline) {
                titleTextView.paintFlags = titleTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }

            // Like the other poll hooks, these listener objects receive this renderer, the poll
            // view, the interaction and its data.
            pollAnswered = BinaryPollAnsweredListener(this@InteractionRenderer, this, interaction, data)
            pollCompleted = BinaryPollCompletedListener(this@InteractionRenderer, this, interaction, data)
            // A poll answered earlier is resynced each time visibility is reported, before the
            // host is told.
            onInteractionVisible = BinaryPollVisibleListener(this@InteractionRenderer, this, interaction, data)
            onInteractionExit = BinaryPollExitListener(this@InteractionRenderer, this, interaction, data)
            // A tap counts only while the poll holds no answer; the listener sends the vote.
            onClickBinaryPoll = BinaryPollSelectionListener(this, this@InteractionRenderer, interaction, data)

            // Only the exact style "emoji" picks the emoji layout. Any other value, including
            // null, builds text options.
            if (data.values?.pollStyle == "emoji") {
                addEmojiPoll(data)
            } else {
                addTextPolls(data)
            }
            // Runs after the options have been built, with the interaction id and whether
            // percentages are shown.
            syncPollResponse(
                interactionId = interaction.id.orEmpty(),
                showPercentageAnswers = data.showPercentageAnswers
            )
            timing = Pair((interaction.timing?.start ?: 0f) + .01f, (interaction.timing?.end ?: Float.MAX_VALUE) - .01f)
            interaction.position?.rotation?.let { rotation = it }
        }

        coordinator.addInteractionView(binaryPollView)
        coordinator.applyInteractionPosition(binaryPollView, interaction.position?.left, interaction.position?.top)
    }

    /**
     * Builds a multiple-choice poll. It returns without adding anything when data is null.
     */
    private fun addMultiplePollInteraction(interaction: MultiplePollInteraction) {
        val data = interaction.data ?: return
        val width = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height)
        val designWidth = interaction.position?.width?.toInt() ?: 0
        val designHeight = interaction.position?.height?.toInt() ?: 0

        val multiplePollView = MultiplePollView(host.context).apply {
            id = View.generateViewId()
            interactionId = interaction.id.orEmpty()
            position = Pair(interaction.position?.left ?: 0f, interaction.position?.top ?: 0f)
            layoutParams = ViewGroup.LayoutParams(width, height)
            visibility = View.GONE
            size = Pair(designWidth, designHeight)
            playerInteractionFont = host.interactionFont

            // As with the quiz, the background is mutated before it is styled, so the shared
            // drawable resource stays unchanged.
            surfaceLayout.background = ContextCompat.getDrawable(context, R.drawable.bg_interaction)?.mutate()
            (surfaceLayout.background as? GradientDrawable)?.apply {
                setStroke(
                    getDp(2),
                    Color.argb(
                        102,
                        data.color.getOrNull(0)?.toInt() ?: 255,
                        data.color.getOrNull(1)?.toInt() ?: 255,
                        data.color.getOrNull(2)?.toInt() ?: 255
                    )
                )
                setColor(
                    Color.argb(
                        data.color.getOrNull(3).convertAlpha(),
                        data.color.getOrNull(0)?.toInt() ?: 255,
                        data.color.getOrNull(1)?.toInt() ?: 255,
                        data.color.getOrNull(2)?.toInt() ?: 255
                    )
                )
            }

            val title = data.title
            titleTextView.text = title?.value
            // Unlike the quiz and the binary poll, no text size is set here, so the title keeps
            // the view's default size.
            titleTextView.typeface = title?.font?.let { it.getStyle(host.interactionFont) }
            titleTextView.setTextColor(
                Color.argb(
                    title?.color?.getOrNull(3).convertAlpha(),
                    title?.color?.getOrNull(0)?.toInt() ?: 255,
                    title?.color?.getOrNull(1)?.toInt() ?: 255,
                    title?.color?.getOrNull(2)?.toInt() ?: 255
                )
            )
            titleTextView.contentDescription = title?.value

            val isUnderline = title?.font?.emphasis?.underline == true
            if (isUnderline) {
                titleTextView.paintFlags = titleTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }

            // Answered, completed, error and visible events all go through listener objects that
            // receive this renderer.
            pollAnswered = MultiplePollAnsweredListener(this@InteractionRenderer, this, interaction, data)
            pollCompleted = MultiplePollCompletedListener(this@InteractionRenderer, this, interaction, data)
            pollError = MultiplePollErrorListener(this@InteractionRenderer, this, interaction, data)
            onInteractionVisible = MultiplePollVisibleListener(this@InteractionRenderer, this, interaction, data)
            // There is no exit listener class for this poll, so the host is called directly.
            onInteractionExit = {
                host.callbacks.onMultiplePollExit(this, interaction, data)
            }
            // The options are built from the data, keyed by the interaction id.
            addPolls(interaction.id.orEmpty(), data)
            timing = Pair((interaction.timing?.start ?: 0f) + .01f, (interaction.timing?.end ?: Float.MAX_VALUE) - .01f)
            interaction.position?.rotation?.let { rotation = it }
        }

        coordinator.addInteractionView(multiplePollView)
        coordinator.applyInteractionPosition(multiplePollView, interaction.position?.left, interaction.position?.top)
    }

    /**
     * Builds a free-text reply together with a canvas-sized dimming layer and a cancel button. It
     * returns early when data is null.
     */
    private fun addReplyInteraction(interaction: ReplyInteraction) {
        val data = interaction.data ?: return
        val width = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height)
        val designWidth = interaction.position?.width?.toInt() ?: 0
        val designHeight = interaction.position?.height?.toInt() ?: 0
        // The dimming layer uses ConstraintLayout params because it is constrained on host.canvas
        // further down.
        val dimLayer = FrameLayout(host.context).apply {
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                coordinator.canvasWidthPx(),
                coordinator.canvasHeightPx()
            )
            visibility = View.GONE
            // Fixed background color for the dimmed area.
            setBackgroundColor("#80000000".toColorInt())

            // Clipping to the outline below limits drawing to the rounded lower region of the
            // canvas.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {

                // Only the region from one third of the canvas height down to the bottom is drawn,
                // with the host's corner radius. On a 1800px-tall canvas the dimming starts at 600.
                // The canvas size is read each time the outline is requested, not captured at
                // creation.
                override fun getOutline(view: View, outline: Outline) {
                    // The corner radius is read from the host every time the outline is built.
                    val radius = host.replyBlurCornerRadiusPx

                    outline.setRoundRect(
                        0,
                        coordinator.canvasHeightPx()/3,
                        coordinator.canvasWidthPx(),
                        coordinator.canvasHeightPx(),
                        radius
                    )
                }
            }
        }

        // The cancel button is bold white text in the host font and stays hidden until typing
        // starts.
        val cancelButton = TextView(host.context).apply {
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            text = host.replyCancelText
            setTypeface(host.interactionFont, Typeface.BOLD)
            setTextColor(Color.WHITE)
            // setTextSize(Float) takes its value in sp.
            setTextSize(16f)
            visibility = View.GONE
        }

        val replyView = ReplyView(host.context).apply {
            id = View.generateViewId()
            interactionId = interaction.id.orEmpty()
            position = Pair(interaction.position?.left ?: 0f, interaction.position?.top ?: 0f)
            layoutParams = ConstraintLayout.LayoutParams(width, height)
            visibility = View.GONE
            size = Pair(designWidth, designHeight)
            surfaceLayout.background = ContextCompat.getDrawable(context, R.drawable.bg_interaction)?.mutate()
            // Alpha comes from the fourth background channel and defaults to 1.0 when absent.
            val backgroundColor = getColor(colors = data.backgroundColor, alpha = data.backgroundColor.getOrNull(3)?.toDouble() ?: 1.0)
            (surfaceLayout.background as? GradientDrawable)?.apply {
                // A 1 dp stroke in the background color, with withAlpha(.4) applied.
                setStroke(
                    getDp(1),
                    backgroundColor.withAlpha(alpha = .4)
                )
                // In dark mode, the fill is the .95-alpha background darkened by 5%, so a channel
                // of 200 becomes 190. Otherwise the .95-alpha background is used as is.
                setColor(
                    if (data.backgroundMode == "dark") darken(
                        color = backgroundColor.withAlpha(
                            .95
                        ),
                        factor = .05
                    ) else backgroundColor.withAlpha(.95)
                )
            }
            shape = data.shape
            titleTextView.text = data.title
            titleTextView.setTypeface(host.interactionFont, Typeface.BOLD)
            // A null text color is passed as an empty list. Title, input, send button, send icon
            // and thank-you text all share this color.
            titleTextView.setTextColor(getColor(data.textColor ?: listOf(), 1.0))
            answerEditText.hint = data.placeholder
            answerEditText.configureEditText(data.type)
            answerEditText.setTextColor(getColor(data.textColor ?: listOf(), 1.0))
            sendButton.textView.text = data.send
            sendButton.textView.setTypeface(host.interactionFont, Typeface.BOLD)
            sendButton.setTextColor(getColor(data.textColor ?: listOf(), 1.0))
            drawableSend?.setTint(getColor(data.textColor ?: listOf(), 1.0))
            thankYouTextView.text = data.thankYou
            thankYouTextView.setTypeface(host.interactionFont, Typeface.BOLD)
            thankYouTextView.setTextColor(getColor(data.textColor ?: listOf(), 1.0))
            dividerView.setBackgroundColor(Color.BLACK.withAlpha(.3))
            // The hint and the thank-you background depend on backgroundMode. Only the exact value
            // "dark" picks the first branch.
            if (data.backgroundMode == "dark") {
                answerEditText.setHintTextColor(Color.WHITE.withAlpha(.5))
                thankYouTextView.setBackgroundColor(getColor(data.backgroundColor, .3))
            } else {
                answerEditText.setHintTextColor(Color.BLACK.withAlpha(.5))
                thankYouTextView.setBackgroundColor(getColor(data.backgroundColor, 1.0))
            }

            // The answer is posted to the form before the host hears of it, so a reply is never
            // reported as completed without having been sent.
            onAnswerSubmitted = { answer ->
                host.viewModel.sendReplyResponse(interaction.id.orEmpty(), answer)
                host.callbacks.onReplyCompleted(this, interaction, data, answer)
            }
            // Where the reply rests and where it goes while typing depend on the host's layout.
            setInitPosition = {
                host.positionReplyInitial(this, interaction)
            }
            // Captures height, the canvas pixel height computed at the top of this method.
            setZoomPosition = {
                host.positionReplyFocused(this, interaction, height)
            }
            // Normalizing comes before each host callback, so the host reads the engaging time
            // already converted to elapsed milliseconds.
            onInteractionVisible = {
                normalizeReplyEngagingTime(this)
                host.callbacks.onReplyVisible(this, interaction, data)
            }
            // As on visibility, the engaging time is normalized before the exit callback reads it.
            onInteractionExit = {
                normalizeReplyEngagingTime(this)
                host.callbacks.onReplyExit(this, interaction, data)
            }
            // Errors normalize the engaging time as well before the host is told.
            onInteractionError = { code, message ->
                normalizeReplyEngagingTime(this)
                host.callbacks.onReplyError(this, interaction, data, code, message)
            }
            // The dimming layer and cancel button appear only while typing.
            onTextEditing = { isTyping ->
                dimLayer.isVisible = isTyping
                cancelButton.isVisible = isTyping

                if (isTyping) {
                    // Moves the reply to its focused position while typing.
                    setZoomPosition?.invoke()
                } else {
                    // The rest position is restored only when the view has actually been moved.
                    if (translationY != 0f) setInitPosition?.invoke()

                    // Normalizing happens before clearFocus, while the state can still be ENGAGED.
                    normalizeReplyEngagingTime(this)
                    answerEditText.clearFocus()
                }
                // The host pauses the story and lifts the reply above the keyboard while typing.
                host.callbacks.onReplyFocusChanged(this, interaction, data, isTyping, cancelButton)
            }
            // Normalizing must come before the state is set to CANCELED. Afterwards
            // normalizeReplyEngagingTime would see a non-ENGAGED state and leave the raw timestamp
            // in place.
            dimLayer.setOnClickListener {
                normalizeReplyEngagingTime(this)
                state = InteractionState.CANCELED
                clearReplyFocus()
            }
            // Same order as the dim-layer tap: normalize, cancel, then drop focus.
            cancelButton.setOnClickListener {
                normalizeReplyEngagingTime(this)
                state = InteractionState.CANCELED
                clearReplyFocus()
            }
        }

        // The dim layer and cancel button are not interaction views, so they go through
        // registerCleanupView rather than addInteractionView.
        coordinator.registerCleanupView(dimLayer)
        coordinator.registerCleanupView(cancelButton)
        coordinator.addInteractionView(replyView)

        // For replies, timing and rotation are set after the view has been added to the
        // coordinator, unlike the other types.
        replyView.timing = Pair((interaction.timing?.start ?: 0f) + .01f, (interaction.timing?.end ?: Float.MAX_VALUE) - .01f)
        interaction.position?.rotation?.let { replyView.rotation = it }
        // No applyInteractionPosition call is made for replies. The starting position comes only
        // from host.positionReplyInitial, run once here.
        replyView.setInitPosition?.invoke()

        // Clones the canvas's current constraints, adds the new ones and applies them back. This
        // keeps the existing constraints of the other children.
        ConstraintSet().apply {
            clone(host.canvas)
            // All four edges are pinned to the parent, so the dim layer covers the whole canvas.
            connect(dimLayer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(dimLayer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(dimLayer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(dimLayer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            // The cancel button sits at the top-end corner with a 20 dp margin on both sides.
            connect(
                cancelButton.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP,
                getDp(20)
            )
            connect(
                cancelButton.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END,
                getDp(20)
            )

        }.applyTo(host.canvas)
    }

    /**
     * Builds a single product card, or a list when there are several products. Null entries are
     * dropped, and with no products left nothing is added.
     */
    private fun addShoppingInteraction(interaction: ShoppingInteraction) {
        val data = interaction.data ?: return
        val products = data.products.orEmpty().filterNotNull()

        if (products.isEmpty()) return

        val height = coordinator.designHeightDpToCanvasPx(interaction.position?.height)
        // More than one product gives a canvas-wide list placed at x = 0. Exactly one gives a
        // single item at the design left position.
        val isList = products.size > 1

        val itemWidthPx = coordinator.designWidthDpToCanvasPx(interaction.position?.width)
        val containerPosX: Float? = if (isList) 0f else interaction.position?.left
        // The content width is the item width minus 16 design dp in canvas pixels, floored at 1 so
        // the scale below never reaches zero or goes negative.
        val itemContentWidthPx = (
            itemWidthPx - coordinator.designWidthDpToCanvasPx(16f)
            ).coerceAtLeast(1)
        // Scales content against a reference width of 375. If the item is 782 px and 16 dp
        // converts to 32 px, the content is 750 px and the scale is 2.0.
        val scale = itemContentWidthPx / 375f

        val shoppingInteractionView: ShoppingView = if (isList) {
            ShoppingListView(host.context, scale, itemWidthPx).apply {
                layoutParams = ViewGroup.LayoutParams(coordinator.canvasWidthPx(), height)
            }
        } else {
            ShoppingItemView(host.context, scale).apply {
                // The single item's width is also floored at 1 px.
                layoutParams = ViewGroup.LayoutParams(itemWidthPx.coerceAtLeast(1), height)
            }
        }
        // Opening a product builds its bottom sheet.
        shoppingInteractionView.onBottomSheetOpen =
            ShoppingProductSelectedAction(this, data, shoppingInteractionView, interaction)

        shoppingInteractionView.onShoppingScrolled =
            ShoppingScrolledAction(this, shoppingInteractionView, interaction, data)

        shoppingInteractionView.onProductLoaded =
            ShoppingProductLoadedAction(this, shoppingInteractionView, interaction, data)

        shoppingInteractionView.onProductView =
            ShoppingProductViewAction(this, shoppingInteractionView, interaction, data)

        shoppingInteractionView.onProductDetailView =
            ShoppingProductDetailViewAction(this, shoppingInteractionView, interaction, data)

        shoppingInteractionView.onProductEngage =
            ShoppingProductEngageAction(this, shoppingInteractionView, interaction, data)

        // Redirects have no action class and go straight to the host with the product.
        shoppingInteractionView.onProductRedirect = { product -> host.callbacks.onShoppingRedirect(product) }

        shoppingInteractionView.id = View.generateViewId()
        shoppingInteractionView.interactionId = interaction.id.orEmpty()

        // containerPosX is null only for a single item with no left value, and then falls back to
        // 0.
        shoppingInteractionView.position = Pair(containerPosX ?: 0f, interaction.position?.top ?: 0f)
        shoppingInteractionView.visibility = View.GONE
        // Turning off clipping on padding and children lets content draw outside the view's own
        // bounds.
        shoppingInteractionView.clipToPadding = false
        shoppingInteractionView.clipChildren = false
        // The data is set after every product hook has been assigned.
        shoppingInteractionView.setData(data)
        shoppingInteractionView.timing = Pair((interaction.timing?.start ?: 0f) + .01f, (interaction.timing?.end ?: Float.MAX_VALUE) - .01f)
        shoppingInteractionView.onInteractionVisible =
            ShoppingVisibleAction(this, shoppingInteractionView, interaction, data)
        shoppingInteractionView.onInteractionExit =
            ShoppingExitAction(this, shoppingInteractionView, interaction, data)

        coordinator.addInteractionView(shoppingInteractionView)
        // Positioning uses containerPosX rather than the design left, so a list always sits at x =
        // 0.
        coordinator.applyInteractionPosition(shoppingInteractionView, containerPosX, interaction.position?.top)
    }

    /**
     * Multiplies each color channel by (1 - factor), truncates and clamps it, and keeps alpha
     * unchanged. With the default 0.1, a channel of 255 becomes 229, because 229.5 truncates to
     * 229.
     */
    private fun darken(color: Int, factor: Double = 0.1): Int {
        val a = android.graphics.Color.alpha(color)
        val r = ((android.graphics.Color.red(color) * (1 - factor)).toInt()).coerceIn(0, 255)
        val g = ((android.graphics.Color.green(color) * (1 - factor)).toInt()).coerceIn(0, 255)
        val b = ((android.graphics.Color.blue(color) * (1 - factor)).toInt()).coerceIn(0, 255)

        return android.graphics.Color.argb(a, r, g, b)
    }

    private fun normalizeReplyEngagingTime(replyView: ReplyView) {
        // While the reply is ENGAGED and engagingTime is positive, engagingTime holds a start
        // timestamp in milliseconds, and this turns it into elapsed milliseconds. For example, a
        // start of 10_000 read at 13_500 becomes 3_500. Any other state, or a value of zero or
        // less, leaves it unchanged. The result is clamped at 0 so a clock step backwards cannot
        // make it negative.
        // A value that this function already produced is left as it is.
        if (replyView.engagingTime <= 0 || replyView.state != InteractionState.ENGAGED) return
        if (normalizedReplyTimes[replyView] == replyView.engagingTime) return
        val elapsed = (System.currentTimeMillis() - replyView.engagingTime).coerceAtLeast(0L)
        replyView.engagingTime = elapsed
        // Recording the result makes the duplicate check above work. If the view later stores a
        // new start timestamp, it no longer matches the recorded value and is normalized again.
        normalizedReplyTimes[replyView] = elapsed
    }

    /**
     * Shows the add-to-cart popup for a product and optional variant over the host's overlay
     * container, hiding the shopping view until the user continues.
     */
    internal fun presentAddToCartPopup(
        shoppingInteractionView: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        variant: ShoppingVariantData?,
    ) {
        // Both the container and the viewport bounds come from the host, so the popup is sized to
        // the viewport, not the canvas.
        val container = host.shoppingOverlayContainer()
        val viewportBounds = host.shoppingViewportBounds()

        // Removes a popup already tagged in this container before the new one is added.
        container.findViewWithTag<AddToCartPopupView>(ADD_TO_CART_POPUP_TAG)?.let { existing ->
            (existing.parent as? ViewGroup)?.removeView(existing)
        }

        // The shopping view is hidden while the popup is up. The continue handler below makes it
        // visible again.
        shoppingInteractionView.visibility = View.GONE

        val referenceWidth = 375f
        // The design scale is viewport width / 375. A 750 px viewport gives 2.0 and a 32 px top
        // spacer. A zero-width viewport is floored at 0.1, giving a spacer of 1 px.
        val designScale = (viewportBounds.width() / referenceWidth).coerceAtLeast(0.1f)
        val topSpacer = (16f * designScale).toInt()

        val popup = AddToCartPopupView(
            context = host.context,
            data = data,
            product = product,
            productSelected = variant,
            scaleX = designScale
        ).apply {
            id = View.generateViewId()
            tag = ADD_TO_CART_POPUP_TAG
            isClickable = true
            isFocusable = true
            // The popup spans the viewport width and is offset by the viewport's left and top
            // edges, plus the scaled spacer at the top.
            layoutParams = FrameLayout.LayoutParams(
                viewportBounds.width(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = viewportBounds.left
                topMargin = viewportBounds.top + topSpacer
            }

        }
        // The see-cart action receives the popup, the shopping view, this renderer and the product
        // data.
        popup.onViewCart = AddToCartPopupSeeCartAction(popup, shoppingInteractionView, this, interaction, data, product)
        // Continuing has no action class: the popup goes and the shopping view comes back before
        // the host is told.
        popup.onContinue = {
            shoppingInteractionView.visibility = View.VISIBLE

            (popup.parent as? ViewGroup)?.removeView(popup)

            host.callbacks.onShoppingContinueShopping(shoppingInteractionView, interaction, data, product)
        }

        // The popup is added to the container before show() is called on it.
        container.addView(popup)
        // The popup lives in the overlay container rather than the canvas, so it is handed to the
        // coordinator separately with trackForCleanup.
        coordinator.trackForCleanup(popup)
        popup.show()

        // The host hears about the popup only after show() has been called.
        host.callbacks.onShoppingPopupShown(
            view = shoppingInteractionView,
            interaction = interaction,
            data = data,
            product = product,
        )
    }
}
