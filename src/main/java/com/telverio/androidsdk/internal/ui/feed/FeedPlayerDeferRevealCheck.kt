/*
 * Exposes FeedPlayer's initial-reveal deferral decision for an item index as an (Int) -> Boolean
 * function.
 */
package com.telverio.androidsdk.internal.ui.feed

internal class FeedPlayerDeferRevealCheck(
    private val feedPlayer: FeedPlayer,
) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = feedPlayer.shouldDeferInitialVideoReveal(index)
}
