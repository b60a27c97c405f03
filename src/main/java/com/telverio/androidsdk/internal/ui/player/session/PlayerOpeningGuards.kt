/*
 * Each mark method returns true only on its first call after construction or reset, so callers
 * deliver the loaded, fetch outcome and dismiss callbacks at most once per open; reset starts a
 * new open.
 */
package com.telverio.androidsdk.internal.ui.player.session

/**
 * Per-open idempotency guards for player lifecycle callbacks.
 */
class PlayerOpeningGuards {
    private var playerLoadedDelivered = false
    private var fetchOutcomeDelivered = false
    private var dismissDelivered = false

    fun reset() {
        playerLoadedDelivered = false
        fetchOutcomeDelivered = false
        dismissDelivered = false
    }

    fun markPlayerLoaded(): Boolean {
        if (playerLoadedDelivered) return false
        playerLoadedDelivered = true
        return true
    }

    fun markFetchOutcome(): Boolean {
        if (fetchOutcomeDelivered) return false
        fetchOutcomeDelivered = true
        return true
    }

    fun markDismiss(): Boolean {
        if (dismissDelivered) return false
        dismissDelivered = true
        return true
    }
}
