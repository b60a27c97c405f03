/*
 * Supplies a RecyclerView with one ShoppingItemView per product in the shopping data, each cell a
 * fixed pixel width and the parent's full height. Callbacks set on the adapter reach each bound
 * view in two ways: four are wrapped in lambdas that read the adapter's property when invoked,
 * while the bottom-sheet and redirect callbacks are copied as they stand at bind time. Set those
 * two before binding, or views already bound keep the old value.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData

internal class ShoppingListAdapter(
    private val shoppingData: ShoppingData,
    private val scale: Float,
    private val itemCellWidthPx: Int
) : RecyclerView.Adapter<ShoppingListAdapter.ShoppingItemViewHolder>() {

    var onBottomSheetOpen: ((ShoppingProductData) -> Unit)? = null
    var onProductRedirect: ((ShoppingProductData) -> Unit)? = null
    var onProductEngage: ((ProductData) -> Unit)? = null
    var onProductView: ((ProductData) -> Unit)? = null
    var onProductLoaded: ((ProductData) -> Unit)? = null
    var onProductDetailView: ((ProductData) -> Unit)? = null
    var data = ProductData()

    class ShoppingItemViewHolder(val view: ShoppingItemView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingItemViewHolder {
        return ShoppingItemViewHolder(ShoppingItemView(parent.context, scale).apply {
            // coerceAtLeast(1) keeps the width positive, so a zero or negative width becomes 1 px.
            layoutParams = RecyclerView.LayoutParams(itemCellWidthPx.coerceAtLeast(1), RecyclerView.LayoutParams.MATCH_PARENT)
        })
    }

    /**
     * A null product list gives zero items.
     */
    override fun getItemCount(): Int = shoppingData.products?.size ?: 0

    override fun onBindViewHolder(holder: ShoppingItemViewHolder, position: Int) {
        (holder.view.layoutParams as? RecyclerView.LayoutParams)?.apply {
            width = itemCellWidthPx.coerceAtLeast(1)
            marginStart = 0
            marginEnd = 0
            holder.view.layoutParams = this
        }
        holder.view.onProductEngage = { engageData -> onProductEngage?.invoke(engageData) }
        holder.view.onProductView = { productData -> onProductView?.invoke(productData) }
        holder.view.onProductLoaded = { productData -> onProductLoaded?.invoke(productData) }
        holder.view.onProductDetailView = { productData -> onProductDetailView?.invoke(productData) }
        holder.view.onBottomSheetOpen = onBottomSheetOpen
        holder.view.onProductRedirect = onProductRedirect
        // Every cell receives the same ProductData instance.
        holder.view.data = data
        holder.view.setData(shoppingData, position)
    }
}
