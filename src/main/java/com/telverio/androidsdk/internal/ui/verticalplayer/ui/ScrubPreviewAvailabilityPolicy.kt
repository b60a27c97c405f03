/*
 * Allows a scrub preview when the position, with negatives counted as zero, does not exceed the
 * limit.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import kotlin.ranges.coerceAtLeast

internal object ScrubPreviewAvailabilityPolicy {
    fun isAvailable(positionMs: Long, previewLimitMs: Long): Boolean {
        return positionMs.coerceAtLeast(0L) <= previewLimitMs.coerceAtLeast(0L)
    }
}
