/*
 * Binds one ContentPlayer page per story for the ViewPager2 and records which page is bound at
 * which position, so the host can stop, release or destroy pages in bulk. All pages share one
 * retained visual frame budget. While a story is bound, a prepared opening player from
 * openingPlayerProvider is either taken by the page or reset and returned to the pool. Detach and
 * recycle briefly set the listener again so the page still has it while it saves or releases
 * playback, then clear it.
 */
package com.telverio.androidsdk.internal.ui.feed

import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.feed.content.ContentPlayer
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool
import com.telverio.androidsdk.internal.ui.feed.content.RetainedVisualFrameBudget
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

/**
 * Adapter that binds one [ContentPlayer] page per feed story.
 */
internal class FeedPlayerAdapter(
  private val stories: List<FeedValue>,
  private val listener: FeedControllerListener,
  private val feedConfiguration: PlayerConfiguration,
  private val analyticsListener: JOINStoriesAnalyticsListener?,
  private val openingPlayerProvider: (FeedValue) -> ExoPlayer? = { null },
  private val shouldDeferOpeningReveal: (Int) -> Boolean = { false },
) : RecyclerView.Adapter<FeedPlayerViewHolder>() {
  // Kept in step with the pager: onBindViewHolder adds each page at its position and
  // onViewRecycled removes it.
  private val boundPages = FeedBoundPageRegistry<ContentPlayer>()
  // One budget is given to every page built in onCreateViewHolder, so at most
  // MAX_RETAINED_VISUAL_FRAMES (2) frames are kept across all pages.
  private val retainedFrameBudget =
    RetainedVisualFrameBudget<ContentPlayer>(MAX_RETAINED_VISUAL_FRAMES)

  /** Stops every bound page and clears the retained frame budget. */
  fun clearAdapter() {
    boundPages.clear().forEach { it.stop() }
    retainedFrameBudget.clear()
  }

  // This only destroys the pages; FeedPlayer follows it with clearAdapter, which stops them and
  // empties the registry.
  fun destroyForDismiss() {
    boundPages.allPages().forEach { it.destroyForDismiss() }
  }

  fun releasePlaybackForHostDetach() {
    boundPages.allPages().forEach { it.releasePlaybackForHostDetach() }
  }

  fun releasePlaybackAt(position: Int) {
    boundPages.pagesAt(position).forEach { it.releasePlaybackForReuse() }
  }

  // FeedPlayer calls this on each page change, so pages beyond PLAYBACK_WINDOW_RADIUS (1) of the
  // selected story give up their playback.
  fun releasePlaybackOutside(position: Int) {
    boundPages.pagesOutside(
      centerPosition = position,
      radius = PLAYBACK_WINDOW_RADIUS,
    ).forEach { it.releasePlaybackForReuse() }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedPlayerViewHolder {
    val context = parent.context
    val content =
      ContentPlayer(context).apply {
        id = R.id.join_content_feed_player
        setFeedListener(listener)
        setJoinAnalyticsListener(analyticsListener)
        setRetainedVisualFrameBudget(retainedFrameBudget)
      }
    return FeedPlayerViewHolder(content)
  }

  // Each position gets its own view type, and RecyclerView only reuses a holder within the same
  // type, so a page is never rebound to another position.
  override fun getItemViewType(position: Int) = position

  override fun getItemCount(): Int = stories.size

  override fun onBindViewHolder(holder: FeedPlayerViewHolder, position: Int) {
    // Set again because detach and recycle leave the page with a null listener.
    holder.content.setFeedListener(listener)
    val story = stories[position]
    holder.bind(story, feedConfiguration)
    boundPages.bind(holder.content, position)
    // The provider defaults to none; FeedPlayer passes claimOpeningPlayer here.
    openingPlayerProvider(story)?.let { openingPlayer ->
      if (shouldDeferOpeningReveal(position)) {
        holder.content.deferVideoRevealUntilOpeningAnimation()
      }
      // A prepared opening player the page does not take is reset and returned to the pool.
      val attached = holder.content.attachPreparedOpeningPlayer(openingPlayer)
      if (!attached) {
        openingPlayer.stop()
        openingPlayer.clearMediaItems()
        ExoPlayerPool.release(openingPlayer)
      }
    }
  }

  override fun onViewAttachedToWindow(holder: FeedPlayerViewHolder) {
    super.onViewAttachedToWindow(holder)
    holder.content.setFeedListener(listener)
  }

  override fun onViewDetachedFromWindow(holder: FeedPlayerViewHolder) {
    super.onViewDetachedFromWindow(holder)
    // Set first so the page still has its listener while it saves its playback state, then cleared
    // so a detached page reports nothing more.
    holder.content.setFeedListener(listener)
    holder.content.persistPlaybackStateForPageDetach()
    holder.content.setFeedListener(null)
  }

  override fun onViewRecycled(holder: FeedPlayerViewHolder) {
    holder.content.setFeedListener(listener)
    holder.content.releasePlaybackForHostDetach()
    holder.content.setFeedListener(null)
    // Without this, bulk calls such as releasePlaybackOutside would still reach a recycled page.
    boundPages.remove(holder.content)
    super.onViewRecycled(holder)
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    clearAdapter()
    super.onDetachedFromRecyclerView(recyclerView)
  }

  private companion object {
    const val MAX_RETAINED_VISUAL_FRAMES = 2
    const val PLAYBACK_WINDOW_RADIUS = 1
  }
}
