package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.PlayerConfiguration

/**
 * What the player does when the last story ends by itself: STORY wraps to another story, FEED
 * closes the player.
 */
internal enum class AutoAdvanceOption {
    STORY,
    FEED,
}

/**
 * PlayerConfiguration has no auto-advance setting of its own, so every player closes at the end
 * of the feed, as onPlayerDismissed(OnDismissAuto) documents.
 */
internal val PlayerConfiguration.autoAdvance: AutoAdvanceOption
    get() = AutoAdvanceOption.FEED
