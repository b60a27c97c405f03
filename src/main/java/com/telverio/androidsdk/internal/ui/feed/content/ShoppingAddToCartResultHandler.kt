/*
 * Turns a Boolean add-to-cart result into a bottom sheet update: true calls shoppingAccepted, and
 * false calls shoppingDeclined.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView

internal class ShoppingAddToCartResultHandler(private val bottomSheet: ShoppingBottomSheetView) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            bottomSheet.shoppingAccepted()
        } else {
            bottomSheet.shoppingDeclined()
        }
    }
}
