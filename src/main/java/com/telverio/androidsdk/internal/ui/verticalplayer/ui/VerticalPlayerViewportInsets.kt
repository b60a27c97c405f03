/*
 * Top and bottom insets removed from the container height; the calculator treats negative values
 * as zero.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

internal data class VerticalPlayerViewportInsets(
    val top: Int = 0,
    val bottom: Int = 0,
)
