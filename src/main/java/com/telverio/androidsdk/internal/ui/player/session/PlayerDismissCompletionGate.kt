package com.telverio.androidsdk.internal.ui.player.session

/**
 * Latches an accepted dismiss until its completion is consumed or cancelled.
 */
internal class PlayerDismissCompletionGate {
    private var pending = false

    fun begin(dismissAccepted: Boolean) {
        // OR keeps an earlier accepted dismiss latched; a rejected begin never clears it.
        pending = pending || dismissAccepted
    }

    fun consume(): Boolean {
        val shouldFinish = pending
        pending = false
        return shouldFinish
    }

    fun cancel() {
        pending = false
    }
}
