/*
 * Notifies the host callbacks that the shopping view became visible, passing the view, interaction
 * and data captured at construction; it sets no visibility itself.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView

internal class ShoppingVisibleAction(
    private val renderer: InteractionRenderer,
    private val shoppingView: ShoppingView,
    private val interaction: ShoppingInteraction,
    private val data: ShoppingData
) : () -> Unit {
    override fun invoke() {
        renderer.host.callbacks.onShoppingVisible(shoppingView, interaction, data)
    }
}
