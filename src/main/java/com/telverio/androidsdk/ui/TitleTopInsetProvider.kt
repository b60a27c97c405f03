package com.telverio.androidsdk.ui

/** Returns the current title top inset of [view]. */
internal class TitleTopInsetProvider(
    private val view: JOINVerticalPlayerView
) : () -> Int {
    /**
     * Queried per call rather than cached, so it reflects the latest inset.
     */
    override operator fun invoke(): Int = view.currentTitleTopInset()
}
