/*
 * Declares the abstract base for shopping interaction views. It extends InteractionView with a
 * scale factor, an abstract setData that each subclass implements to bind ShoppingData at a
 * position, a current ProductData, and callback slots that stay null until a host assigns them.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping

import android.content.Context
import android.util.AttributeSet

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.interaction.InteractionView

internal abstract class ShoppingView @JvmOverloads constructor(
    context: Context,
    val scale: Float = 1.0F,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : InteractionView(context, attrs, defStyleAttr) {


    /**
     * position defaults to 0, so a caller binding a single product can leave it out.
     */
    abstract fun setData(shoppingData: ShoppingData, position: Int = 0)

    /**
     * Each engage type carries a hyphenated string value; value defaults to null, but every entry
     * here passes one.
     */
    enum class ShoppingInteractionEngageType(val value: String? = null) {
        REDIRECT("redirect"),
        OPEN_PRODUCT_CONFIG("open-product-config"),
        ADD_TO_CART("add-to-cart"),
        CONTINUE_SHOPPING("continue-shopping"),
        SEE_TO_CART("see-to-cart")
    }

    var data = ProductData()

    var isCompletionEngage = false

    // Actions
    var onShoppingScrolled: (() -> Unit)? = null
    var onBottomSheetOpen: ((ShoppingProductData) -> Unit)? = null
    var onProductLoaded: ((ProductData) -> Unit)? = null
    var onProductView: ((ProductData) -> Unit)? = null
    var onProductDetailView: ((ProductData) -> Unit)? = null
    var onProductEngage: ((ProductData) -> Unit)? = null
    /** A redirect tap hands over the tapped product itself, since a list shares one [data]. */
    var onProductRedirect: ((ShoppingProductData) -> Unit)? = null
}
