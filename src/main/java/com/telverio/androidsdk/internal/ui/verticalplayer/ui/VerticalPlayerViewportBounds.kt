package com.telverio.androidsdk.internal.ui.verticalplayer.ui

/**
 * Where the player frame sits inside its container, in pixels from the container's top-left
 * corner. All zero when the container is not measured yet.
 */
internal data class VerticalPlayerViewportBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
