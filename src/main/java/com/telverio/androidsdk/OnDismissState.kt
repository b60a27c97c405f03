/*
 * Dismissal kind passed to onPlayerDismissed; sealed, so a when can cover both cases.
 */
package com.telverio.androidsdk

sealed interface OnDismissState {
    data object OnDismissAuto : OnDismissState
    data object OnDismissManual : OnDismissState
}
