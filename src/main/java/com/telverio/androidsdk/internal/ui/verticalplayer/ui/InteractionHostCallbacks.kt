/*
 * Turns callbacks from the interaction widgets on a vertical player page (call-to-action, quiz,
 * binary poll, multiple poll, reply and shopping) into analytics events and playback changes on
 * that page. Each widget follows the same lifecycle: a visible callback sends one view event per
 * showing, an answer or focus sends an engage event, completion sends a completed event, and exit
 * hands the viewed flag to the page together with lambdas that clear it and reset isFirstEngage.
 * The per-widget state lives on the view objects: state, interactionViewed, isFirstEngage,
 * viewingTime and engagingTime. The page holds wasPlayingBeforeBlockingInteraction, which the
 * reply focus and shopping bottom-sheet paths both set and consume. The engage step stores a start
 * timestamp in engagingTime, and completion turns it into a duration, so the engage callback must
 * come before completion.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.view.View
import android.widget.TextView

import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteractionData
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.data.model.QuizzesInteraction
import com.telverio.androidsdk.internal.data.model.QuizzesInteractionData
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ReplyInteractionData
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView
import com.telverio.androidsdk.internal.ui.interaction.quiz.QuizView
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionBindingCallbacks
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView

/**
 * Holds no state of its own besides page; every flag it reads or writes lives on the page or on
 * the view passed to each callback.
 */
internal class InteractionHostCallbacks(
    private val page: VerticalPlayerPageView,
) : InteractionBindingCallbacks() {
    override fun onCtaClicked(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {
        // A null href becomes an empty string, so a null link and a blank link both skip
        // navigation but still send the engage and completed events below.
        val href = data.href.orEmpty()
        if (href.isNotBlank()) {
            // A missing listener counts as not handled, so the page opens the URL itself when the
            // listener is absent or returns false.
            val handled = page.listener?.onContentLinkClick(href) ?: false
            if (!handled) {
                page.openUrl(href)
            }
        }
        // This is sent before isFirstEngage is cleared, so isFirstEngage is true only for the first
        // click since the last exit.
        page.sendInteractionEngage(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "redirect",
            engageLabel = data.text,
            engageUrl = data.href,
            isFirstEngage = view.isFirstEngage,
            isCompletionEngage = true,
        )
        // These resets come after the engage event, so that event carries the previous
        // isFirstEngage. Only the CTA path clears page.isStoryFirstEngage in this class.
        view.engagingTime = 0
        view.isFirstEngage = false
        page.isStoryFirstEngage = false
        // COMPLETED lasts until the next onCtaVisible, which turns it into ALREADY_COMPLETED.
        view.state = InteractionState.COMPLETED
        // A CTA click completes at once, so the completed event reports engagingTime 0, and
        // view.engagingTime was also set to 0 above for the exit event.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "redirect",
            engageLabel = data.text,
            engageUrl = data.href,
            engagingTime = 0,
        )
    }

    override fun onCtaVisible(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {
        // When a completed interaction becomes visible again it is marked ALREADY_COMPLETED, so
        // the view and exit events report alreadyCompleted as true.
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        // The view event is sent once per showing, because interactionViewed blocks repeats until
        // the exit lambda clears it. While the playback position is 0 nothing is sent or flagged,
        // so a widget shown before playback starts is reported only by a later visible call with a
        // position above 0.
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = "redirect",
                engageLabel = data.text,
                engageUrl = data.href,
            )
            // Re-armed on every showing, so the first click after each view is reported as a first
            // engage.
            view.isFirstEngage = true
            view.interactionViewed = true
            // Wall-clock start of this showing; exit passes it as viewingStartedAt.
            view.viewingTime = System.currentTimeMillis()
        }
    }

    override fun onCtaExit(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {
        // exitState is the raw value of view.state, so exiting after a click reports the COMPLETED
        // state, and exiting after a revisit reports ALREADY_COMPLETED.
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "redirect",
            engageLabel = data.text,
            engageUrl = data.href,
            viewingStartedAt = view.viewingTime,
            engagingTime = view.engagingTime,
            exitState = view.state.state,
        )
    }

    override fun onQuizVisible(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData) {
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        // Same once-per-showing guard as the CTA. engageValue1 is asAnswered as a string, or null
        // when asAnswered is null.
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = "quiz-click",
                engageValue1 = view.asAnswered?.toString(),
            )
            view.interactionViewed = true
            view.viewingTime = System.currentTimeMillis()
        }
    }

    /**
     * isFirstEngage is sent as the literal true rather than the view's flag, and this method
     * leaves view.isFirstEngage unchanged.
     */
    override fun onQuizAnswered(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData, index: Int, size: Int) {
        page.sendInteractionEngage(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "quiz-click",
            engageValue1 = index.toString(),
            engageValue2 = size.toString(),
            isFirstEngage = true,
            isCompletionEngage = true,
        )
        view.state = InteractionState.ENGAGED
        // engagingTime holds a start timestamp until onQuizCompleted replaces it with the elapsed
        // milliseconds.
        view.engagingTime = System.currentTimeMillis()
    }

    override fun onQuizCompleted(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData, isCorrectAnswer: Boolean) {
        // isFirstEngage is sent as it stands; the exit callback sets it back to true.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "quiz-click",
            engageValue1 = isCorrectAnswer.toString(),
            isFirstEngage = view.isFirstEngage,
            engagingTime = 0,
        )
        view.state = InteractionState.COMPLETED
        // Start timestamp becomes a duration. For example, answered at 10_000 and completed at
        // 12_500 leaves 2_500 for the exit event, while the completed event above always reports
        // 0.
        view.engagingTime = System.currentTimeMillis() - view.engagingTime
    }

    override fun onQuizExit(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData) {
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "quiz-click",
            engageValue1 = view.asAnswered?.toString(),
            viewingStartedAt = view.viewingTime,
            engagingTime = view.engagingTime,
            exitState = view.state.state,
        )
    }

    override fun onQuizError(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData, code: Int, message: String) {
        // Reports the error with the current answer and completion flag; the view's state and
        // timers stay as they are.
        page.sendInteractionError(
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "quiz-click",
            engageValue1 = view.asAnswered?.toString(),
            code = code,
            message = message,
        )
    }

    override fun onBinaryPollVisible(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData) {
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            // engageValue1 is the selected index as text. engageValue2 is the fixed string "2"
            // here, while the multiple poll derives it from data.choices.
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = "poll-clicked",
                engageValue1 = view.indexSelected.toString(),
                engageValue2 = "2",
            )
            view.interactionViewed = true
            view.viewingTime = System.currentTimeMillis()
        }
    }

    override fun onBinaryPollAnswered(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, index: Int, size: Int) {
        // Like the quiz, the engage event always claims a first engage and a completion engage,
        // and engagingTime starts timing from this call.
        page.sendInteractionEngage(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "poll-clicked",
            engageValue1 = index.toString(),
            engageValue2 = size.toString(),
            isFirstEngage = true,
            isCompletionEngage = true,
        )
        view.state = InteractionState.ENGAGED
        view.engagingTime = System.currentTimeMillis()
    }

    override fun onBinaryPollCompleted(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, index: Int, size: Int) {
        // The completed event repeats the answered index and size that the page passes in; the
        // duration computed below goes only to the view for the exit event.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "poll-clicked",
            engageValue1 = index.toString(),
            engageValue2 = size.toString(),
            isFirstEngage = view.isFirstEngage,
            engagingTime = 0,
        )
        view.state = InteractionState.COMPLETED
        view.engagingTime = System.currentTimeMillis() - view.engagingTime
    }

    override fun onBinaryPollExit(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData) {
        // No engageValue fields are sent on exit, unlike the view and error events for this poll.
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "poll-clicked",
            viewingStartedAt = view.viewingTime,
            engagingTime = view.engagingTime,
            exitState = view.state.state,
        )
    }

    override fun onBinaryPollError(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, code: Int, message: String) {
        // Mirrors the view event's values, including the fixed "2".
        page.sendInteractionError(
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "poll-clicked",
            engageValue1 = view.indexSelected.toString(),
            engageValue2 = "2",
            code = code,
            message = message,
        )
    }

    override fun onMultiplePollVisible(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData) {
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            // When choices or values is null, size is null and toString gives the text "null". A
            // map with three values gives "3".
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = "poll-clicked",
                engageValue1 = view.indexSelected.toString(),
                engageValue2 = data.choices?.values?.size.toString(),
            )
            view.interactionViewed = true
            view.viewingTime = System.currentTimeMillis()
        }
    }

    override fun onMultiplePollAnswered(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData, index: Int, size: Int) {
        // Same engage-then-time pattern as the quiz and binary poll; index and size come from the
        // widget callback, not from data.
        page.sendInteractionEngage(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "poll-clicked",
            engageValue1 = index.toString(),
            engageValue2 = size.toString(),
            isFirstEngage = true,
            isCompletionEngage = true,
        )
        view.state = InteractionState.ENGAGED
        view.engagingTime = System.currentTimeMillis()
    }

    override fun onMultiplePollCompleted(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData, index: Int, size: Int) {
        // isFirstEngage comes from the view, which the exit lambda re-arms to true.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            engageType = "poll-clicked",
            engageValue1 = index.toString(),
            engageValue2 = size.toString(),
            isFirstEngage = view.isFirstEngage,
            engagingTime = 0,
        )
        view.state = InteractionState.COMPLETED
        view.engagingTime = System.currentTimeMillis() - view.engagingTime
    }

    override fun onMultiplePollExit(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData) {
        // Exit mirrors the binary poll: no engageValue fields.
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "poll-clicked",
            viewingStartedAt = view.viewingTime,
            engagingTime = view.engagingTime,
            exitState = view.state.state,
        )
    }

    override fun onMultiplePollError(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData, code: Int, message: String) {
        // engageValue2 uses the same null-to-"null" conversion as the view event.
        page.sendInteractionError(
            interactionId = interaction.id,
            interactionType = interaction.type,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "poll-clicked",
            engageValue1 = view.indexSelected.toString(),
            engageValue2 = data.choices?.values?.size.toString(),
            code = code,
            message = message,
        )
    }

    override fun onReplyVisible(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData) {
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        // Unlike the CTA and polls, a reply turns CANCELED into IGNORED, and only when a view
        // event is about to be sent, so a cancel from an earlier showing is reported as ignored
        // from the next showing on.
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            if (view.state == InteractionState.CANCELED) {
                view.state = InteractionState.IGNORED
            }
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                hasBeenBlocking = view.interactionHasBeenBlocking,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = "form-submit",
            )
            view.interactionViewed = true
            view.viewingTime = System.currentTimeMillis()
            // Reset at each showing, so an exit without any focus gain has a zero engaging time to
            // normalize.
            view.engagingTime = 0
        }
    }

    override fun onReplyCompleted(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData, answer: String) {
        // isFirstEngage is the literal true here, not the view's flag, which the focus handler has
        // already cleared.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = view.interactionHasBeenBlocking,
            engageType = "form-submit",
            isFirstEngage = true,
            engagingTime = 0,
        )
        view.state = InteractionState.COMPLETED
        // Duration measured from the timestamp set when the reply gained focus.
        view.engagingTime = System.currentTimeMillis() - view.engagingTime
    }

    override fun onReplyExit(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData) {
        // The viewing duration is worked out only to feed normalizeEngagingTime; the exit event
        // still gets the raw start timestamp as viewingStartedAt.
        val computedViewingTime = page.interactionViewingTime(view.viewingTime)
        val computedEngagingTime = page.normalizeEngagingTime(view.engagingTime, computedViewingTime)
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = view.interactionHasBeenBlocking,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "form-submit",
            viewingStartedAt = view.viewingTime,
            engagingTime = computedEngagingTime,
            exitState = view.state.state,
        )
        // The normalized value is written back to the view, while the shopping exit normalizes
        // inline and does not store the result.
        view.engagingTime = computedEngagingTime
    }

    override fun onReplyError(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData, code: Int, message: String) {
        // Error reporting carries the blocking flag but no engage values.
        page.sendInteractionError(
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = view.interactionHasBeenBlocking,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = "form-submit",
            code = code,
            message = message,
        )
    }

    override fun onReplyFocusChanged(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData, hasFocus: Boolean, cancelButton: TextView) {
        // setBlur is an extension declared inside the page
        with(page) {
            // Focus gain blurs the page chrome and focus loss clears the blur. The player gets an
            // explicit 30f argument, while the title and bottom bar use the default.
            playerView.setBlur(hasFocus, 30f)
            titleView.setBlur(hasFocus)
            bottomBar.setBlur(hasFocus)
        }

        if (hasFocus) {
            // Captured before the pause so that losing focus resumes only a player that was
            // playing; a null player counts as not playing.
            page.wasPlayingBeforeBlockingInteraction = page.currentPlayer?.isPlaying ?: false
            page.currentPlayer?.pause()
            view.interactionHasBeenBlocking = true
            // isCompletionEngage is false because completion is reported separately through
            // onReplyCompleted.
            page.sendInteractionEngage(
                interactionId = interaction.id,
                interactionType = interaction.type,
                hasBeenBlocking = true,
                engageType = "form-submit",
                isFirstEngage = view.isFirstEngage,
                isCompletionEngage = false,
            )
            view.state = InteractionState.ENGAGED
            // Start timestamp that onReplyCompleted turns into a duration.
            view.engagingTime = System.currentTimeMillis()
            // Later focus gains in the same showing report isFirstEngage false until the exit
            // lambda re-arms it.
            view.isFirstEngage = false
            page.replyKeyboardController.onReplyFocused(view)
        } else {
            // On blur the player resumes only if it was playing at focus time. The flag is then
            // cleared, so a second blur or a bottom-sheet close cannot resume it again.
            page.replyKeyboardController.onReplyBlurred(view)
            if (page.wasPlayingBeforeBlockingInteraction) {
                page.currentPlayer?.play()
            }
            page.wasPlayingBeforeBlockingInteraction = false
        }
    }

    override fun onShoppingVisible(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData) {
        if (view.state == InteractionState.COMPLETED) {
            view.state = InteractionState.ALREADY_COMPLETED
        }
        // Shares the reply's CANCELED-to-IGNORED rule. engageType comes from view.data and can be
        // null, and its value changes after onShoppingSeeToCart or onShoppingContinueShopping.
        if (page.currentPlaybackPositionMs() > 0 && !view.interactionViewed) {
            if (view.state == InteractionState.CANCELED) {
                view.state = InteractionState.IGNORED
            }
            page.sendInteractionView(
                interactionId = interaction.id,
                interactionType = interaction.type,
                hasBeenBlocking = view.interactionHasBeenBlocking,
                alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
                engageType = view.data.engageType?.value,
            )
            view.interactionViewed = true
            view.viewingTime = System.currentTimeMillis()
            // Reset per showing, as for the reply.
            view.engagingTime = 0
        }
    }

    override fun onShoppingExit(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData) {
        // The engaging time is normalized inline and is not stored back on the view.
        page.sendInteractionExitIfViewed(
            viewed = view.interactionViewed,
            clearViewed = { view.interactionViewed = false },
            resetFirstEngage = { view.isFirstEngage = true },
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = view.interactionHasBeenBlocking,
            alreadyCompleted = view.state == InteractionState.ALREADY_COMPLETED,
            engageType = view.data.engageType?.value,
            viewingStartedAt = view.viewingTime,
            engagingTime = page.normalizeEngagingTime(view.engagingTime, page.interactionViewingTime(view.viewingTime)),
            exitState = view.state.state,
        )
    }

    override fun onShoppingScrolled(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData) {
        // Each scroll event pauses playback and, if it was playing, posts its own resume 600 ms
        // later. The resume is skipped if the page has left the window or is fast-forwarding by then.
        val wasPlaying = page.currentPlayer?.playWhenReady ?: false
        // wasPlaying reads playWhenReady, whereas the reply and bottom-sheet paths read isPlaying.
        page.currentPlayer?.pause()
        // Resume playback shortly after scrolling, unless the page is gone or fast-forwarding
        page.postDelayed({
            if (wasPlaying && page.isAttachedToWindow && !page.isFastForwarding) {
                page.currentPlayer?.play()
            }
        }, 600)
    }

    /**
     * The four product callbacks forward directly to page senders; only the engage sender also
     * receives the view.
     */
    override fun onShoppingProductLoaded(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData, productData: ProductData) {
        page.sendProductLoaded(interaction, productData)
    }

    override fun onShoppingProductView(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData, productData: ProductData) {
        page.sendProductView(interaction, productData)
    }

    override fun onShoppingProductDetailView(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData, productData: ProductData) {
        page.sendProductDetailView(interaction, productData)
    }

    override fun onShoppingProductEngage(view: ShoppingView, interaction: ShoppingInteraction, data: ShoppingData, productData: ProductData) {
        page.sendProductEngage(view, interaction, productData)
    }

    /**
     * Receives no view or interaction, so no analytics event is sent and no widget state changes
     * here.
     */
    override fun onShoppingRedirect(product: ShoppingProductData) {
        // As in the redirect branch of onShoppingAddToCartRequest: the listener is asked when the
        // product has an id; otherwise, or if it declines, the product's link is opened.
        if (product.id?.let { page.listener?.onShoppingRedirect(it) } != true) {
            (product.link ?: product.href)?.takeIf(String::isNotBlank)?.let(page::openUrl)
        }
    }

    override fun onShoppingBottomSheetPrepared(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        bottomSheet: ShoppingBottomSheetView,
    ) {
        // Records the playing state for onShoppingBottomSheetClosed before pausing, using the same
        // page flag as the reply focus path.
        page.wasPlayingBeforeBlockingInteraction = page.currentPlayer?.isPlaying ?: false
        page.currentPlayer?.pause()
        page.sendShoppingProductDetailsView(interaction, product)
    }

    override fun onShoppingAddToCartRequest(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        offerId: String,
        bottomSheet: ShoppingBottomSheetView,
    ) {
        // link is preferred over href; both may be null.
        val targetLink = product.link ?: product.href
        // In redirect mode the sheet is always accepted, whether or not the listener handled the
        // redirect or a link was opened.
        if (view.data.engageType == ShoppingView.ShoppingInteractionEngageType.REDIRECT) {
            val productId = product.id
            val handledRedirect = (productId != null) && (page.listener?.onShoppingRedirect(productId) == true)
            if (!handledRedirect) {
                if (!targetLink.isNullOrBlank()) {
                    page.openUrl(targetLink)
                }
            }
            bottomSheet.shoppingAccepted()
        } else {
            // Otherwise the host's onAddToCart gets the offer id and a result callback, and the
            // sheet is accepted or declined only when the host calls back. A missing listener or a
            // false return opens the link, if it is not blank, and accepts the sheet at once.
            val handled = page.listener?.onAddToCart(offerId) { success ->
                if (success) {
                    bottomSheet.shoppingAccepted()
                } else {
                    bottomSheet.shoppingDeclined()
                }
            } ?: false
            if (!handled) {
                if (!targetLink.isNullOrBlank()) {
                    page.openUrl(targetLink)
                }
                bottomSheet.shoppingAccepted()
            }
        }

        // The add-to-cart and completed events are sent in every branch, right after the listener
        // call returns and without waiting for the host's asynchronous result.
        page.sendShoppingAddToCart(interaction, product, offerId)
        // A shopping completion is always reported with isFirstEngage true, with the current engageType
        // as its action.
        page.sendInteractionCompleted(
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = view.interactionHasBeenBlocking,
            engageType = view.data.engageType?.value,
            isFirstEngage = true,
            engagingTime = 0,
        )
        // COMPLETED turns into ALREADY_COMPLETED the next time the widget becomes visible.
        view.state = InteractionState.COMPLETED
        view.engagingTime = System.currentTimeMillis() - view.engagingTime
    }

    override fun onShoppingBottomSheetClosed(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        hidden: Boolean,
    ) {
        // When hidden is true, playback is not resumed, but the flag is still cleared, so a stale
        // true cannot resume a later close.
        if (!hidden && page.wasPlayingBeforeBlockingInteraction) {
            page.currentPlayer?.play()
        }
        page.wasPlayingBeforeBlockingInteraction = false
    }

    override fun onShoppingPopupShown(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // Pauses without recording wasPlayingBeforeBlockingInteraction; the see-to-cart and
        // continue-shopping handlers resume playback.
        page.currentPlayer?.pause()
    }

    override fun onShoppingSeeToCart(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // The new engageType stays on view.data, so later view, exit and completed events for this
        // widget carry it.
        view.data.engageType = ShoppingView.ShoppingInteractionEngageType.SEE_TO_CART
        view.onProductEngage?.invoke(view.data)
        // Playback resumes whether or not it was playing before the popup, and the host listener
        // is notified after the engage callback.
        page.currentPlayer?.play()
        page.listener?.seeToCart()
    }

    override fun onShoppingContinueShopping(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // Same as see-to-cart, with a different engage type and no listener call.
        view.data.engageType = ShoppingView.ShoppingInteractionEngageType.CONTINUE_SHOPPING
        view.onProductEngage?.invoke(view.data)
        page.currentPlayer?.play()
    }
}
