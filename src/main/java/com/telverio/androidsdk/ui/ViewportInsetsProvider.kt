/*
 * Reads the view's insets again on every call rather than capturing them once, so each caller sees
 * the values current at that moment.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerViewportInsets

/** Returns the current viewport insets of [view]. */
internal class ViewportInsetsProvider(
    private val view: JOINVerticalPlayerView
) : () -> VerticalPlayerViewportInsets {
    override operator fun invoke(): VerticalPlayerViewportInsets =
        view.currentViewportInsets()
}
