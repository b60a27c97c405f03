/*
 * Relays a scroll event on the shopping view to the host callbacks, along with the interaction and
 * data it was created with, without touching the view itself.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingScrolledAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : () -> Unit {
    override fun invoke() {
        renderer.host.callbacks.onShoppingScrolled(shoppingView, interaction, data)
    }
}
