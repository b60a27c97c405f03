/*
 * Function object that maps a feed story to its id string.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

internal object FeedPlayerPrefetchPosterWindowId : (FeedValue) -> String {
    override fun invoke(story: FeedValue): String = story.id
}
