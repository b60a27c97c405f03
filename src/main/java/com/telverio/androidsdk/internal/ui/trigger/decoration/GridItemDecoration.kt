package com.telverio.androidsdk.internal.ui.trigger.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.internal.ui.getDp

/**
 * An item decoration that controls the offsets for items in a grid layout.
 *
 * This decoration can be initialized with a fixed spacing or a spacing provider that
 * can be dynamically changed.
 *
 * @param spanCount The number of columns in the grid.
 * @param spacingProvider A lambda that provides the spacing between items.
 */
internal class GridItemDecoration(
    private val spanCount: Int,
    private val spacingProvider: () -> Int
) : RecyclerView.ItemDecoration() {

    /**
     * Secondary constructor for when spacing is a constant value.
     *
     * @param spanCount The number of columns in the grid.
     * @param spacing The spacing between items.
     */
    constructor(spanCount: Int, spacing: Int) : this(spanCount, spacingProvider = { spacing })

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Items fill rows left to right, so position modulo spanCount gives the column.
        val column = position % this.spanCount
        val spacingDp = getDp(this.spacingProvider.invoke())
        // Insets split the spacing so outer edges get none and every item loses equal width;
        // spanCount 3, spacing 12 gives left/right 0/8, 4/4, 8/0, so adjacent gaps total 12.
        outRect.left = column * spacingDp / this.spanCount

        outRect.right = spacingDp - (column + 1) * spacingDp / this.spanCount
        outRect.bottom = spacingDp
    }
}
