/*
 * Reports that a product was engaged with by sending the host callbacks the view, interaction and
 * data bound at construction, plus the product supplied on each call.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingProductEngageAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : (ProductData) -> Unit {
    /**
     * Keeps no state between calls, so every invocation results in exactly one callback for the
     * product it receives.
     */
    override fun invoke(productData: ProductData) {
        renderer.host.callbacks.onShoppingProductEngage(shoppingView, interaction, data, productData)
    }
}
