package com.telverio.androidsdk.ui

import android.view.ViewGroup

/** Removes a standalone [playerView] from its parent and releases it. */
internal class StandaloneDialogDismissAction(
    private val playerView: JOINVerticalPlayerView
) : () -> Unit {
    override operator fun invoke() {
        (playerView.parent as? ViewGroup)?.removeView(playerView)
        // Runs even when the view has no ViewGroup parent, so release always happens.
        playerView.release()
    }
}
