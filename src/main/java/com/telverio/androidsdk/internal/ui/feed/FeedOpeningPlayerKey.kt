package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.media.PlayableItem

/**
 * Key of an opening player, built from the id of its playable item.
 */
@JvmInline
internal value class FeedOpeningPlayerKey private constructor(private val value: String) {
    companion object {
        /**
         * Items with the same id give equal keys. The private constructor forces construction
         * through this method.
         */
        fun from(item: PlayableItem): FeedOpeningPlayerKey =
            FeedOpeningPlayerKey(item.id)
    }
}
