/*
 * Forwards a product detail view event to the host callbacks, joining the product data given at
 * call time with the shopping view, interaction and data fixed at construction.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingProductDetailViewAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : (ProductData) -> Unit {
    /**
     * The product arrives per call, so one instance can report detail views for several products
     * of the same shopping view.
     */
    override fun invoke(productData: ProductData) {
        renderer.host.callbacks.onShoppingProductDetailView(shoppingView, interaction, data, productData)
    }
}
