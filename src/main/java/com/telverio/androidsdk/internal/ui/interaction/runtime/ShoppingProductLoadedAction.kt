/*
 * Tells the host callbacks that a product finished loading, combining the per-call product data
 * with the shopping view, interaction and data captured when the action was built.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingProductLoadedAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : (ProductData) -> Unit {
    /**
     * Invoked once per loaded product; the action itself adds no filtering, so duplicate calls
     * produce duplicate callbacks.
     */
    override fun invoke(productData: ProductData) {
        renderer.host.callbacks.onShoppingProductLoaded(shoppingView, interaction, data, productData)
    }
}
