/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.telverio.androidsdk.internal.ui.feed

private object CloseStandalonePlayer : () -> Unit {
    override fun invoke() {}
}
