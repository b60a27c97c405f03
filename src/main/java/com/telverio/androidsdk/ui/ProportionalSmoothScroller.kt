package com.telverio.androidsdk.ui

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPageSettlePolicy

/**
 * Smooth-scroller for the proportional page snap that uses the shared
 * page-settling duration policy, falling back to the default timing when the
 * policy gives no positive duration.
 */
class ProportionalSmoothScroller(
    private val recyclerView: RecyclerView,
    context: Context
) : LinearSmoothScroller(context) {

    override fun calculateTimeForScrolling(dx: Int): Int {
        // Scrolling and deceleration use the same policy, so both phases of a snap follow one
        // duration rule.
        val proportional = VerticalPageSettlePolicy.durationMs(dx, recyclerView.height)
        // A zero or negative policy result falls back to LinearSmoothScroller's default
        // speed-based timing.
        return if (proportional > 0) proportional else super.calculateTimeForScrolling(dx)
    }

    override fun calculateTimeForDeceleration(dx: Int): Int {
        val proportional = VerticalPageSettlePolicy.durationMs(dx, recyclerView.height)
        return if (proportional > 0) proportional else super.calculateTimeForDeceleration(dx)
    }
}
