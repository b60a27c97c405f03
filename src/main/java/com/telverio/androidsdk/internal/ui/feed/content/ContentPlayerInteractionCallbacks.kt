/*
 * Connects the interaction views (call to action, quiz, binary and multiple polls, reply,
 * shopping) to one ContentPlayer by overriding InteractionBindingCallbacks. Most callbacks forward
 * in a single expression to the player's handler of matching name and return whatever it returns.
 * They pass on only the arguments that handler takes, so view events flow from the views through
 * here into the player. The product detail callback does nothing. The three shopping popup
 * callbacks work inline: showing the popup sets player.storyIsBlocked and pauses, and within this
 * class only the see-to-cart and continue-shopping choices clear the flag and resume playback.
 */
package com.telverio.androidsdk.internal.ui.feed.content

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
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionBindingCallbacks
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView

/**
 * Holds no state of its own beyond the player passed in, which receives every forwarded event, so
 * each instance is bound to exactly one player.
 */
internal class ContentPlayerInteractionCallbacks(
    private val player: ContentPlayer,
) : InteractionBindingCallbacks() {
    /**
     * Call-to-action callbacks pass the full view, interaction and data triple through unchanged.
     */
    override fun onCtaClicked(
        view: CtaView,
        interaction: CtaInteraction,
        data: CtaInteractionData,
    ) = player.handleStoryCtaClicked(view, interaction, data)

    override fun onCtaVisible(
        view: CtaView,
        interaction: CtaInteraction,
        data: CtaInteractionData,
    ) = player.handleStoryCtaVisible(view, interaction, data)

    override fun onCtaExit(
        view: CtaView,
        interaction: CtaInteraction,
        data: CtaInteractionData,
    ) = player.handleStoryCtaExit(view, interaction, data)

    /**
     * The quiz data object is dropped here and in the other quiz callbacks; the player handlers
     * receive only the view, the interaction and any event-specific values.
     */
    override fun onQuizVisible(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
    ) = player.handleStoryQuizVisible(view, interaction)

    /**
     * index and size are passed through as given; no range check is done here, so any bound on
     * index against size rests with the player.
     */
    override fun onQuizAnswered(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        index: Int,
        size: Int,
    ) = player.handleStoryQuizAnswered(view, interaction, index, size)

    /**
     * Only the correctness flag is forwarded on completion; which option was picked is not part of
     * this callback.
     */
    override fun onQuizCompleted(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        isCorrectAnswer: Boolean,
    ) = player.handleStoryQuizCompleted(view, interaction, isCorrectAnswer)

    override fun onQuizExit(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
    ) = player.handleStoryQuizExit(view, interaction)

    /**
     * Error code and message go to the player unchanged and in the same order; the poll and reply
     * error callbacks do the same.
     */
    override fun onQuizError(
        view: QuizView,
        interaction: QuizzesInteraction,
        data: QuizzesInteractionData,
        code: Int,
        message: String,
    ) = player.handleStoryQuizError(view, interaction, code, message)

    /**
     * Binary poll callbacks mirror the quiz ones, but completion carries index and size instead of
     * a correctness flag.
     */
    override fun onBinaryPollVisible(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
    ) = player.handleStoryBinaryPollVisible(view, interaction)

    override fun onBinaryPollAnswered(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        index: Int,
        size: Int,
    ) = player.handleStoryBinaryPollAnswered(view, interaction, index, size)

    override fun onBinaryPollCompleted(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        index: Int,
        size: Int,
    ) = player.handleStoryBinaryPollCompleted(view, interaction, index, size)

    override fun onBinaryPollExit(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
    ) = player.handleStoryBinaryPollExit(view, interaction)

    override fun onBinaryPollError(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        data: BinaryPollInteractionData,
        code: Int,
        message: String,
    ) = player.handleStoryBinaryPollError(view, interaction, code, message)

    /**
     * Multiple poll visibility passes the data object on to the player, which the quiz, binary
     * poll, reply and shopping visibility callbacks do not.
     */
    override fun onMultiplePollVisible(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
    ) = player.handleStoryMultiplePollVisible(view, interaction, data)

    override fun onMultiplePollAnswered(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        index: Int,
        size: Int,
    ) = player.handleStoryMultiplePollAnswered(view, interaction, index, size)

    override fun onMultiplePollCompleted(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        index: Int,
        size: Int,
    ) = player.handleStoryMultiplePollCompleted(view, interaction, index, size)

    override fun onMultiplePollExit(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
    ) = player.handleStoryMultiplePollExit(view, interaction)

    /**
     * Multiple poll errors also pass the data object, which the binary poll and quiz error
     * handlers do not receive.
     */
    override fun onMultiplePollError(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        code: Int,
        message: String,
    ) = player.handleStoryMultiplePollError(view, interaction, data, code, message)

    override fun onReplyVisible(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
    ) = player.handleStoryReplyVisible(view, interaction)

    /**
     * The typed answer is not forwarded; the player is told only that the reply completed.
     */
    override fun onReplyCompleted(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        answer: String,
    ) = player.handleStoryReplyCompleted(view, interaction)

    override fun onReplyExit(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
    ) = player.handleStoryReplyExit(view, interaction)

    override fun onReplyError(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        code: Int,
        message: String,
    ) = player.handleStoryReplyError(view, interaction, code, message)

    /**
     * Only the focus flag reaches the player; the cancel button supplied by the view is ignored
     * here.
     */
    override fun onReplyFocusChanged(
        view: ReplyView,
        interaction: ReplyInteraction,
        data: ReplyInteractionData,
        hasFocus: Boolean,
        cancelButton: TextView,
    ) = player.handleStoryReplyFocusChanged(view, interaction, hasFocus)

    override fun onShoppingVisible(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) = player.handleStoryShoppingVisible(view, interaction)

    override fun onShoppingExit(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) = player.handleStoryShoppingExit(view, interaction)

    /**
     * Scrolling forwards no arguments; view, interaction and data are all dropped.
     */
    override fun onShoppingScrolled(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
    ) = player.handleStoryShoppingScrolled()

    /**
     * Product load and product view events drop the view and pass the interaction together with
     * the product.
     */
    override fun onShoppingProductLoaded(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) = player.handleStoryShoppingProductLoaded(interaction, productData)

    override fun onShoppingProductView(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) = player.handleStoryShoppingProductView(interaction, productData)

    override fun onShoppingProductDetailView(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) {
        // Product detail views are not forwarded to the player.
    }

    override fun onShoppingProductEngage(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        productData: ProductData,
    ) = player.handleStoryShoppingProductEngage(view, interaction, productData)

    /**
     * Redirect gets only the product; this callback has no view or interaction parameters to
     * forward.
     */
    override fun onShoppingRedirect(product: ShoppingProductData) = player.handleStoryShoppingRedirect(product)

    /**
     * Bottom sheet preparation forwards the data object too, while the add-to-cart request below
     * drops it but adds the chosen offerId.
     */
    override fun onShoppingBottomSheetPrepared(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        bottomSheet: ShoppingBottomSheetView,
    ) = player.handleStoryShoppingBottomSheetPrepared(
        view,
        interaction,
        data,
        product,
        bottomSheet,
    )

    override fun onShoppingAddToCartRequest(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        offerId: String,
        bottomSheet: ShoppingBottomSheetView,
    ) = player.handleStoryShoppingAddToCartRequest(
        view,
        interaction,
        product,
        offerId,
        bottomSheet,
    )

    /**
     * Closing the sheet passes just the view and the hidden flag; the interaction, data and
     * product are not forwarded.
     */
    override fun onShoppingBottomSheetClosed(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        hidden: Boolean,
    ) = player.handleStoryShoppingBottomSheetClosed(view, hidden)

    override fun onShoppingPopupShown(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // Pauses playback while the popup is open; the blocked flag set here is the one the two
        // popup choices below reset.
        player.storyIsBlocked = true
        player.pause()
    }

    override fun onShoppingSeeToCart(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // The engage type is written onto view.data, the view's own data object, not the data
        // parameter. That object is then handed to onProductEngage, and the call is skipped when
        // no engage listener is set.
        view.data.engageType = ShoppingView.ShoppingInteractionEngageType.SEE_TO_CART
        view.onProductEngage?.invoke(view.data)
        // Unblocking comes before play(), undoing onShoppingPopupShown; the feed listener is
        // notified last, and only if one is set.
        player.storyIsBlocked = false
        player.play()
        player.feedListener?.seeToCart()
    }

    override fun onShoppingContinueShopping(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
    ) {
        // Same path as see to cart with CONTINUE_SHOPPING as the engage type, but no feed listener
        // call follows.
        view.data.engageType = ShoppingView.ShoppingInteractionEngageType.CONTINUE_SHOPPING
        view.onProductEngage?.invoke(view.data)
        player.storyIsBlocked = false
        player.play()
    }
}
