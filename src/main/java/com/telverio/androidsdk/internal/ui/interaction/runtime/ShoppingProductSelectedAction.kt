/*
 * Opens a bottom sheet for a selected product and routes its events back to the host. The sheet is
 * built, reported as prepared, given close, add-to-cart and popup handlers, and only then shown,
 * so all three handlers are set before it appears.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView

internal class ShoppingProductSelectedAction(
    private val renderer: InteractionRenderer,
    private val data: ShoppingData,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction
) : (ShoppingProductData) -> Unit {
    override fun invoke(product: ShoppingProductData) {
        // The sheet sits in the host overlay container within the host viewport bounds, and views
        // it creates are handed to the coordinator for cleanup tracking.
        val bottomSheet = ShoppingBottomSheetView(
            renderer.host.shoppingOverlayContainer(),
            renderer.host.shoppingViewportBounds(),
            product,
            data,
            { view -> renderer.coordinator.trackForCleanup(view) }
        )
        // The host receives the sheet before its handlers are assigned and before show is called.
        renderer.host.callbacks.onShoppingBottomSheetPrepared(
            shoppingView,
            interaction,
            data,
            product,
            bottomSheet
        )
        bottomSheet.onClose = { hidden ->
            renderer.host.callbacks.onShoppingBottomSheetClosed(
                shoppingView,
                interaction,
                data,
                product,
                hidden
            )
        }
        // The sheet itself is passed along with the offer id, giving the callback access to the
        // sheet that made the request.
        bottomSheet.addToCart = { offerId ->
            renderer.host.callbacks.onShoppingAddToCartRequest(
                shoppingView,
                interaction,
                data,
                product,
                offerId,
                bottomSheet
            )
        }
        // Unlike the other handlers, the popup goes through the renderer with the chosen variant,
        // not through the host callbacks.
        bottomSheet.showPopup = { variant ->
            renderer.presentAddToCartPopup(shoppingView, interaction, data, product, variant)
        }
        bottomSheet.show()
    }
}
