/*
 * Function object that maps a story to its poster URL, which resolveStoryPosterUrl builds from the
 * poster and the last publish date. The result may be null.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.resolveStoryPosterUrl

internal object FeedPlayerPrefetchPosterWindowPoster : (FeedValue) -> String? {
    override fun invoke(story: FeedValue): String? =
        resolveStoryPosterUrl(story.poster, story.lastPublishDate)
}
