/*
 * Declares one open callback method for each event of each interaction kind: CTA, quiz, binary
 * poll, multiple poll, reply and shopping. Every method has an empty body, so a subclass overrides
 * only the events it handles, and all the others do nothing. Most methods receive the same three
 * values, the view that raised the event, the interaction model and its data model, followed by
 * any values specific to that event.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import android.widget.TextView
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteractionData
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
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView

/**
 * The class is open rather than abstract and holds no state, so a plain instance can be passed
 * wherever callbacks are needed and will ignore every event.
 */
internal open class InteractionBindingCallbacks {
    // CTA callbacks
    open fun onCtaClicked(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {}
    open fun onCtaVisible(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {}
    open fun onCtaExit(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {}

    // Quiz callbacks
    open fun onQuizVisible(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData) {}
    /**
     * The answered event adds two integers, index and size. Nothing here checks them, so an
     * override should not assume that index lies between 0 and size.
     */
    open fun onQuizAnswered(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        index: Int,
        size: Int,
    ) {
    }
    /**
     * Quiz completion carries a Boolean saying whether the answer was correct, instead of the
     * index and size passed by the answered event.
     */
    open fun onQuizCompleted(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        isCorrectAnswer: Boolean,
    ) {
    }
    open fun onQuizExit(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData) {}
    /**
     * The error events for quiz, both poll kinds and reply share one shape: the three usual values
     * plus an integer code and a message string. This base class ignores both.
     */
    open fun onQuizError(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        code: Int,
        message: String,
    ) {
    }

    // Binary poll callbacks
    open fun onBinaryPollVisible(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
    ) {
    }
    open fun onBinaryPollAnswered(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        index: Int,
        size: Int,
    ) {
    }
    /**
     * Binary poll completion repeats the index and size of the answered event; it has no
     * correctness flag like the quiz completion.
     */
    open fun onBinaryPollCompleted(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        index: Int,
        size: Int,
    ) {
    }
    open fun onBinaryPollExit(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
    ) {
    }
    open fun onBinaryPollError(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        code: Int,
        message: String,
    ) {
    }

    // Multiple poll callbacks
    open fun onMultiplePollVisible(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
    ) {
    }
    open fun onMultiplePollAnswered(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        index: Int,
        size: Int,
    ) {
    }
    /**
     * The multiple poll events match the binary poll events one for one: visible, answered,
     * completed, exit and error, with the same extra values.
     */
    open fun onMultiplePollCompleted(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        index: Int,
        size: Int,
    ) {
    }
    open fun onMultiplePollExit(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
    ) {
    }
    open fun onMultiplePollError(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        code: Int,
        message: String,
    ) {
    }

    // Reply callbacks
    open fun onReplyVisible(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
    ) {
    }
    /**
     * Reply has no answered event in this class; its completion carries the typed answer as a
     * String.
     */
    open fun onReplyCompleted(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        answer: String,
    ) {
    }
    open fun onReplyExit(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData) {}
    open fun onReplyError(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        code: Int,
        message: String,
    ) {
    }
    /**
     * Besides the focus flag, the override receives the cancel button TextView itself, so it can
     * act on that view directly.
     */
    open fun onReplyFocusChanged(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        hasFocus: Boolean,
        cancelButton: TextView,
    ) {
    }

    // Shopping callbacks
    open fun onShoppingVisible(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) {
    }
    open fun onShoppingExit(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) {
    }
    /**
     * The scrolled event passes only the view, interaction and data, with no scroll offset and no
     * product.
     */
    open fun onShoppingScrolled(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) {
    }
    /**
     * Each of the four product events (loaded, view, detail view and engage) adds the ProductData
     * of the product concerned.
     */
    open fun onShoppingProductLoaded(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) {
    }
    open fun onShoppingProductView(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) {
    }
    open fun onShoppingProductDetailView(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) {
    }
    open fun onShoppingProductEngage(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) {
    }
    /** Follows the product engage of a tap on a button that is not add-to-cart. */
    open fun onShoppingRedirect(product: ShoppingProductData) {}
    /**
     * The bottom sheet and cart events take a ShoppingProductData rather than the ProductData used
     * by the product events above. The prepared event also hands over the bottom sheet view
     * itself.
     */
    open fun onShoppingBottomSheetPrepared(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        bottomSheet: ShoppingBottomSheetView,
    ) {
    }
    /**
     * An add-to-cart request names the chosen offer by its offerId string and also passes the
     * bottom sheet view.
     */
    open fun onShoppingAddToCartRequest(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        offerId: String,
        bottomSheet: ShoppingBottomSheetView,
    ) {
    }
    /**
     * On closing, the only extra value is the hidden flag, which this base class does not
     * interpret.
     */
    open fun onShoppingBottomSheetClosed(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        hidden: Boolean,
    ) {
    }
    /**
     * The popup, see-to-cart and continue-shopping events each take the three usual values plus
     * the ShoppingProductData.
     */
    open fun onShoppingPopupShown(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
    }
    open fun onShoppingSeeToCart(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
    }
    open fun onShoppingContinueShopping(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
    }
}
