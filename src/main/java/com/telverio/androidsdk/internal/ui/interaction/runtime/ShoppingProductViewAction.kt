/*
 * Reports a product view to the host callbacks, passing the product data supplied on each call
 * together with the shopping view, interaction and data set at construction.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingProductViewAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : (ProductData) -> Unit {
    /**
     * Adds no deduplication, so each call for the same product yields another
     * onShoppingProductView callback.
     */
    override fun invoke(productData: ProductData) {
        renderer.host.callbacks.onShoppingProductView(shoppingView, interaction, data, productData)
    }
}
