/*
 * Shows products in a horizontal carousel that snaps to the centre, with round previous and next
 * buttons laid over its left and right edges. setData keeps the non-null products and installs a
 * ShoppingListAdapter that forwards its callbacks to this view and shares its data object. It then
 * scrolls to the requested position. Each time scrolling stops, and once after setData's posted
 * pass, updateCurrentIndex picks the child nearest the centre and copies that product into data,
 * and updateButtonVisibility hides a button at either end. Padding on both sides, recomputed when
 * the size changes, lets the first and last cells reach the middle.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.trigger.decoration.SlideItemDecoration
import kotlin.math.abs

/**
 * Carousel of products whose cells are itemWidthPx minus ITEM_CONTENT_INSET_DP after getDp, never
 * below 1. With the default itemWidthPx of 0 every cell is 1px wide. For example, itemWidthPx 300
 * with getDp returning 32 gives 268px cells.
 */
internal class ShoppingListView @JvmOverloads constructor(
    context: Context,
    scale: Float,
    private val itemWidthPx: Int = 0,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShoppingView(context, scale, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView = RecyclerView(context).apply {
        id = FrameLayout.generateViewId()
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }
    /**
     * Fires only when the user starts dragging. Scrolls started by the buttons report themselves
     * in scrollToNext and scrollToPrevious.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                onShoppingScrolled?.invoke()
            }
        }
    }
    private val prevButton = createNavigationButton(R.drawable.ic_join_chevron_left) {
        scrollToPrevious()
    }
    private val nextButton = createNavigationButton(R.drawable.ic_join_chevron_right) {
        scrollToNext()
    }
    /**
     * Null when shoppingData.products is null, and empty before the first setData.
     */
    private var products: List<ShoppingProductData>? = mutableListOf()
    /**
     * Adapter position of the centred product. It is refreshed only when scrolling goes idle and
     * in setData, so it still holds the old value during a smooth scroll.
     */
    private var currentIndex = 0

    // Width of one list cell; applyCenteringInset pads both ends of the recycler with
    // half the remaining space so that a cell sits in the middle.
    private val cellWidthPx: Int
        get() = (itemWidthPx - ITEM_CONTENT_INSET_DP.getDp()).coerceAtLeast(1)

    init {
        recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).apply {
                initialPrefetchItemCount = 0
            }
        // Turning off clipping lets cells scroll through the centering padding, so neighbours show
        // beside the centred cell and the button shadows are not cut off.
        clipToPadding = false
        clipChildren = false
        recyclerView.clipToPadding = false
        recyclerView.clipChildren = false
        recyclerView.addItemDecoration(SlideItemDecoration(ITEM_SPACING_DP))
        recyclerView.addOnScrollListener(onScrollListener)

        // Add views
        addView(recyclerView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))

        // Add navigation buttons with margin
        val buttonSize = (30 * scale).toInt()
        // With scale 2, each button is 60px square with a 12px margin from the edge.
        val buttonMargin = (6 * scale).toInt()

        val prevParams = LayoutParams(
            buttonSize,
            buttonSize,
            Gravity.START or Gravity.CENTER_VERTICAL
        ).apply { marginStart = buttonMargin }
        addView(prevButton, prevParams)

        val nextParams = LayoutParams(
            buttonSize,
            buttonSize,
            Gravity.END or Gravity.CENTER_VERTICAL
        ).apply { marginEnd = buttonMargin }
        addView(nextButton, nextParams)

        // Set up snap helper
        val snapHelper = LinearSnapHelper()
        // Flings settle with the nearest cell centred, which matches the symmetric padding from
        // applyCenteringInset.
        snapHelper.attachToRecyclerView(recyclerView)

        // Add scroll listener to track current position
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentIndex()
                    updateButtonVisibility()
                }
            }
        })
    }

    /**
     * Buttons start GONE and become visible only through updateButtonVisibility. The white oval
     * background, clipped to its outline and raised by the elevation, makes a round button with a
     * shadow.
     */
    private fun createNavigationButton(iconRes: Int, onClick: () -> Unit): ImageButton {
        return ImageButton(context).apply {
            setImageResource(iconRes)
            visibility = View.GONE
            setOnClickListener { onClick() }
            this.outlineProvider = ViewOutlineProvider.BACKGROUND
            this.clipToOutline = true
            this.elevation = 8f // Add some elevation/shadow
            val size = 8.getDp() // Custom internal padding
            this.setPadding(size, size, size, size)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.WHITE)
            }
        }
    }

    /**
     * At the last index the clamp scrolls to the same position, but the callback still fires.
     * currentIndex itself changes only once the scroll goes idle.
     */
    private fun scrollToNext() {
        val products = products ?: return
        if (products.isEmpty()) return
        val nextIndex = (currentIndex + 1).coerceAtMost(products.size - 1)
        recyclerView.smoothScrollToPosition(nextIndex)
        onShoppingScrolled?.invoke()
    }

    /**
     * Mirror of scrollToNext: at index 0 the clamp keeps the target at 0.
     */
    private fun scrollToPrevious() {
        val products = products ?: return
        if (products.isEmpty()) return
        val prevIndex = (currentIndex - 1).coerceAtLeast(0)
        recyclerView.smoothScrollToPosition(prevIndex)
        onShoppingScrolled?.invoke()
    }

    /**
     * price and basePrice both read item.price, and finalPrice reads the first variant's price.
     * Values that are not numbers become null. An index out of range leaves data untouched.
     */
    private fun updateShoppingViewData(index: Int) {
        val item = products?.getOrNull(index) ?: return
        data.id = item.id
        data.price = item.price?.value?.toDoubleOrNull()
        data.basePrice = item.price?.value?.toDoubleOrNull()
        data.finalPrice = item.variants?.firstOrNull()?.price?.value?.toDoubleOrNull()
        data.currency = item.price?.currency
        data.engageURL = item.href
        data.engageLabel = item.title
    }

    /**
     * Only attached children are compared. The strict less-than keeps the earlier child on a tie.
     * For example, width 1000 gives a centre of 500, so children centred at 480 and 1250 choose
     * the first.
     */
    private fun updateCurrentIndex() {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val products = products
        if (products.isNullOrEmpty()) {
            currentIndex = 0
            updateShoppingViewData(currentIndex)
            return
        }

        // Find the item closest to the center of the list
        val center = recyclerView.width / 2
        var minDistance = Int.MAX_VALUE
        var newIndex = -1

        // Use a safe loop with null checks to avoid crashes
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val childCenter = (child.left + child.right) / 2
            val distance = abs(childCenter - center)
            val adapterPos = recyclerView.getChildAdapterPosition(child)
            if (adapterPos != RecyclerView.NO_POSITION && distance < minDistance) {
                minDistance = distance
                newIndex = adapterPos
            }
        }

        // The centred item is written again even when unchanged, since binding a neighbour
        // overwrites the shared data; otherwise keep current if still valid
        if (newIndex != -1) {
            currentIndex = newIndex
            updateShoppingViewData(currentIndex)
        } else if (newIndex == -1) {
            // Safety check: if no visible items can be centered, focus on the current index if valid
            val itemCount = this.products?.size ?: 0
            // No child had an adapter position, as can happen before layout. An index past the end
            // falls back to 0, and data is rewritten from it.
            if (itemCount > 0) {
                if (currentIndex >= itemCount) {
                    currentIndex = 0
                }
                updateShoppingViewData(currentIndex)
            }
        }
    }

    /**
     * With 3 items, index 0 shows only next and index 2 shows only prev. A single item or an empty
     * list hides both.
     */
    private fun updateButtonVisibility() {
        val itemCount = products?.size ?: 0

        // Update previous button
        prevButton.visibility = if (currentIndex > 0 && itemCount > 1) View.VISIBLE else View.GONE

        // Update next button
        nextButton.visibility = if (currentIndex < itemCount - 1 && itemCount > 1) View.VISIBLE else View.GONE
    }

    /**
     * For a null or empty product list, the adapter is removed and both buttons are hidden. Data
     * is left as it was, because updateShoppingViewData finds no item.
     */
    override fun setData(shoppingData: ShoppingData, position: Int) {
        products = shoppingData.products?.filterNotNull()

        if (products.isNullOrEmpty()) {
            recyclerView.adapter = null
            currentIndex = 0
            updateShoppingViewData(currentIndex)
            updateButtonVisibility()
            return
        }

        applyCenteringInset()

        // The four wrapped callbacks read this view's fields each time they run, so later
        // reassignments still reach the adapter. onBottomSheetOpen and onProductRedirect are
        // copied as they stand now.
        recyclerView.adapter = ShoppingListAdapter(shoppingData, scale, cellWidthPx).apply {
            onProductEngage = { engageData ->
                this@ShoppingListView.onProductEngage?.invoke(engageData)
            }
            onProductLoaded = { loadedData ->
                this@ShoppingListView.onProductLoaded?.invoke(loadedData)
            }
            onProductView = { viewData ->
                this@ShoppingListView.onProductView?.invoke(viewData)
            }
            onProductDetailView = { detailData ->
                this@ShoppingListView.onProductDetailView?.invoke(detailData)
            }
            onBottomSheetOpen = this@ShoppingListView.onBottomSheetOpen
            onProductRedirect = this@ShoppingListView.onProductRedirect
            this.data = this@ShoppingListView.data
        }

        // Adjust current index if needed
        currentIndex = if (position in 0 until (products?.size ?: 0)) position else 0

        // Apply the target position to the recyclerView
        recyclerView.scrollToPosition(currentIndex)

        // Post layout action to ensure scroll applies correctly if view isn't ready
        recyclerView.post {
            // Re-apply inset in case the view is now laid out with a real width.
            applyCenteringInset()
            // Runs after the queued layout, so children exist when the centred item is chosen.
            updateCurrentIndex()
            updateButtonVisibility()
        }
    }

    /**
     * Without a known width it returns with the padding unchanged. For example, a width of 1080
     * with 268px cells gives 406px on each side. A cell wider than the view gets 0.
     */
    private fun applyCenteringInset() {
        val viewWidth = width.takeIf { it > 0 }
            ?: measuredWidth.takeIf { it > 0 }
            ?: layoutParams?.width?.takeIf { it > 0 }
            ?: return

        // Prefer the post-measure `width`, re-applied via onSizeChanged whenever the
        // size changes. Fall back to `measuredWidth` and finally to the `layoutParams`
        // dimension.
        val horizontalPadding = ((viewWidth - cellWidthPx) / 2).coerceAtLeast(0)
        // The padding is set only when it differs, because setPadding asks for a new layout and
        // this also runs from onSizeChanged.
        if (recyclerView.paddingLeft != horizontalPadding ||
            recyclerView.paddingRight != horizontalPadding
        ) {
            recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        }
    }

    /**
     * Keeps the centering padding right after rotation or resize. This needs no posted call.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyCenteringInset()
    }

    /**
     * ITEM_CONTENT_INSET_DP is taken off itemWidthPx for each cell. ITEM_SPACING_DP is passed to
     * SlideItemDecoration.
     */
    private companion object {
        private const val ITEM_CONTENT_INSET_DP = 16
        const val ITEM_SPACING_DP = 2
    }
}
