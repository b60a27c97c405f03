package com.telverio.androidsdk.internal.ui.trigger.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.internal.ui.getDp

/**
 * An item decoration that controls the offsets for items in a horizontal slide (carousel) layout.
 *
 * This decoration can be initialized with a fixed horizontal spacing or a spacing provider lambda
 * that can be dynamically changed.
 *
 * @param spacingProvider A lambda that provides the horizontal spacing between items.
 */
internal class SlideItemDecoration(
    private val spacingProvider: () -> Int
) : RecyclerView.ItemDecoration() {

    /**
     * Secondary constructor for when spacing is a constant value.
     *
     * @param spacingHorizontal The horizontal spacing between items.
     */
    constructor(spacingHorizontal: Int = 0) : this(
        spacingProvider = { spacingHorizontal }
    )

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // The provider is invoked on every offset pass, so a changed spacing applies on the next
        // layout.
        val spacingPx = getDp(spacingProvider())
        // Only items after the first get a leading gap, keeping the first item flush with the
        // start and spacing only between items.
        outRect.left = if (position != 0) spacingPx else 0
        outRect.right = 0
    }
}
