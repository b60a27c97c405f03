/*
 * Chooses the 9:16 player frame on tablets, meaning a smallest width of at least 600dp, and on any
 * device in landscape.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.content.res.Configuration

internal object VerticalPlayerLayoutPolicy {
    private const val TABLET_SMALLEST_WIDTH_DP = 600

    fun isTabletDevice(configuration: Configuration): Boolean {
        // smallestScreenWidthDp does not change with rotation, so a phone never counts as a tablet
        // just because it is turned sideways.
        return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP
    }

    fun shouldUseNineSixteenPlayerFrame(configuration: Configuration): Boolean {
        return isTabletDevice(configuration) || isLandscape(configuration)
    }

    private fun isLandscape(configuration: Configuration): Boolean {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
