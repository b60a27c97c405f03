/*
 * Holds one ContentPlayer as the page view for a FeedPlayerAdapter position; binding passes the
 * story and player configuration to that page.
 */
package com.telverio.androidsdk.internal.ui.feed

import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.internal.ui.feed.content.ContentPlayer
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

internal class FeedPlayerViewHolder(val content: ContentPlayer) : RecyclerView.ViewHolder(content) {
  fun bind(story: FeedValue, config: PlayerConfiguration) = content.bind(story, config)
}
