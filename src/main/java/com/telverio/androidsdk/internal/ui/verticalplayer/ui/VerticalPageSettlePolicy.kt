/*
 * Scales a page settle animation's duration by the share of one page still left to travel.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal object VerticalPageSettlePolicy {
    private const val MIN_DURATION_MS = 80
    private const val FULL_PAGE_DURATION_MS = 320

    fun durationMs(remainingDistancePx: Int, pageExtentPx: Int): Int {
        if (remainingDistancePx == 0 || pageExtentPx <= 0) return 0
        val remainingFraction = (abs(remainingDistancePx).toFloat() / pageExtentPx.toFloat()).coerceIn(0f, 1f)
        // With 100px left of a 1000px page, the fraction 0.1 gives 32ms, which is raised to the
        // 80ms floor; 500px gives 160ms; distances past a full page cap at 320ms.
        return (FULL_PAGE_DURATION_MS * remainingFraction)
            .roundToInt()
            .coerceIn(MIN_DURATION_MS, FULL_PAGE_DURATION_MS)
    }
}
