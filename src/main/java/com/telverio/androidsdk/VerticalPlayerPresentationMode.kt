/*
 * Holds display options for the vertical player, with the title shown and a zero corner radius
 * unless set otherwise.
 */
package com.telverio.androidsdk

data class VerticalPlayerPresentationMode(
    val videoSizing: VerticalPlayerVideoSizing,
    val showBackButton: Boolean,
    val showTitle: Boolean = true,
    val playerBorderRadiusDp: Int = 0
) {
    companion object {
        val MODAL = VerticalPlayerPresentationMode(
            videoSizing = VerticalPlayerVideoSizing.FILL,
            showBackButton = true
        )
        /**
         * Same as MODAL except the back button is hidden.
         */
        val EMBEDDED_TAB = VerticalPlayerPresentationMode(
            videoSizing = VerticalPlayerVideoSizing.FILL,
            showBackButton = false
        )
    }
}
