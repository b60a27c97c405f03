/*
 * Converts a feed story into a playable item keyed by its content identity's media key and
 * versioned url.
 */
@file:JvmName("FeedValueKt")

package com.telverio.androidsdk.internal.ui.feed.model

import com.telverio.androidsdk.internal.media.PlayableItem

internal fun FeedValue.toPlayableItem(): PlayableItem {
    return PlayableItem(
        id = contentIdentity.mediaKey,
        playbackUri = contentIdentity.versionedUrl(url),
        hasSound = hasSound,
    )
}
