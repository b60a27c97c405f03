/*
 * Handles the see-cart tap on an add-to-cart popup by detaching the popup, making the shopping
 * view visible again and then handing the view, interaction, data and product to the host
 * callbacks.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import android.view.View
import android.view.ViewGroup
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.AddToCartPopupView

internal class AddToCartPopupSeeCartAction(
    private val popup: AddToCartPopupView,
    private val shoppingView: ShoppingView,
    private val renderer: InteractionRenderer,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData,
    private val product: ShoppingProductData
) : () -> Unit {
    override fun invoke() {
        (popup.parent as? ViewGroup)?.removeView(popup)
        shoppingView.visibility = View.VISIBLE
        renderer.host.callbacks.onShoppingSeeToCart(
            shoppingView,
            interaction,
            data,
            product
        )
    }
}
