/*
 * Drives a vertical story pager built on RecyclerView, with one full-screen page view per story.
 * The adapter holds the latest story list, playback states, prepared ids and current index as
 * shared state, and every attached holder reads that state whenever it rebinds. The host pushes
 * each new snapshot through submit, which chooses how much to redraw: a full dataset change, a
 * refresh deferred until the swipe ends, a full rebind of the attached holders, or a playback-only
 * update. Attach and detach callbacks keep a set of holders currently in the window, so mode,
 * inset and interaction updates go only to those pages. Each holder's listener forwards gestures,
 * analytics and commerce actions to the coordinator and the adapter's callbacks.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.VideoPlayerActionData
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerCoordinator
import java.util.LinkedHashSet

/**
 * Adapter do player vertical: uma [VerticalPlayerPageView] por página.
 * Em modo EMBEDDED com mais de uma story a lista é infinita (loop);
 * [updateHostMode] chama [notifyDataSetChanged] quando o loop muda.
 */
internal class VerticalPlayerPagerAdapter(
    private var hostMode: VerticalPlayerHostMode,
    private var presentationMode: VerticalPlayerPresentationMode,
    private val controller: VerticalPlayerCoordinator,
    private val viewportInsetsProvider: () -> VerticalPlayerViewportInsets = { VerticalPlayerViewportInsets(0, 0) },
    private val titleTopInsetProvider: () -> Int = { 0 },
    private val onPlayPauseToggled: (VerticalPlayerStory, Boolean) -> Unit = { _, _ -> },
    private val onInteractionEvent: (VerticalPlayerStory, JOINTrackingEvent, Map<String, Any>) -> Unit = { _, _, _ -> },
    private val onContentLinkClick: (String) -> Boolean = { false },
    private val onAddToCart: (String, (Boolean) -> Unit) -> Boolean = { _, _ -> false },
    private val onShoppingRedirect: (String) -> Boolean = { false },
    private val onSeeToCart: () -> Unit = {},
    private val onCurrentPageVisualReady: (VerticalPlayerStory) -> Unit = {},
    private val onCurrentPageVisualFallbackRequired: (VerticalPlayerStory) -> Unit = {},
    private val customActionButtonsFactory: ((VideoPlayerActionData) -> List<View?>)? = null,
) : RecyclerView.Adapter<VerticalPlayerPagerAdapter.VerticalPlayerViewHolder>() {

    // Real index order: position i of this list is the story that mapToRealPosition returns i for.
    private var stories: List<VerticalPlayerStory> = emptyList()
    // Keyed by story id; a story with no entry binds and refreshes with a null playback state.
    private var playbackStates: Map<String, VerticalPlayerPlaybackState> = emptyMap()
    // Only compared in submit to decide between a full holder refresh and a playback-only update;
    // holders never read it.
    private var preparedStoryIds: Set<String> = emptySet()
    // Real index into stories; if it is out of range, getOrNull in isCurrentStory makes no story
    // current.
    private var currentIndex: Int = 0
    // Insertion order is attach order, so the firstOrNull lookups below pick the earliest attached
    // holder that matches.
    private val attachedHolders = LinkedHashSet<VerticalPlayerViewHolder>()
    // Set only by submit during a scroll and cleared only by flushScrollRefresh.
    private var pendingScrollRefresh = false

    // Number of distinct stories, unlike getItemCount, which can be Int.MAX_VALUE.
    val realCount: Int get() = stories.size

    // A single story never loops, and FULLSCREEN-style non-embedded modes never loop even with
    // many stories.
    private val isLooping: Boolean
        get() = hostMode == VerticalPlayerHostMode.EMBEDDED && realCount > 1

    // Holders that are not attached pick up the new mode on their next bind; attached ones rebind
    // now.
    fun updatePresentationMode(nextPresentationMode: VerticalPlayerPresentationMode) {
        if (presentationMode == nextPresentationMode) return
        presentationMode = nextPresentationMode
        attachedHolders.forEach { it.refresh() }
    }

    fun updateHostMode(nextHostMode: VerticalPlayerHostMode) {
        if (hostMode == nextHostMode) return
        val wasLooping = isLooping
        hostMode = nextHostMode
        val nowLooping = isLooping
        // Toggling the loop swaps the item count between Int.MAX_VALUE and realCount, which
        // invalidates every adapter position, so holders cannot just be refreshed.
        if (wasLooping != nowLooping) {
            notifyDataSetChanged()
        } else {
            attachedHolders.forEach { it.refresh() }
        }
    }

    fun submit(
        stories: List<VerticalPlayerStory>,
        playback: Map<String, VerticalPlayerPlaybackState>,
        preparedStoryIds: Set<String>,
        currentIndex: Int,
        isScrolling: Boolean = false,
    ) {
        // Compares content identities in order, so reordering counts as a change, while new
        // objects with the same identities only refresh holders.
        val storiesChanged = this.stories.map { it.contentIdentity } != stories.map { it.contentIdentity }
        val currentIndexChanged = this.currentIndex != currentIndex
        val preparedChanged = this.preparedStoryIds != preparedStoryIds

        this.stories = stories
        this.playbackStates = playback
        this.preparedStoryIds = preparedStoryIds
        this.currentIndex = currentIndex

        if (currentIndexChanged) {
            // Always update loader ownership before any deferred refresh.
            attachedHolders.forEach { it.updateLoaderOwnership() }
        }

        when {
            // This branch wins even during a scroll, and it leaves any earlier
            // pendingScrollRefresh set for the next flush.
            storiesChanged -> notifyDataSetChanged()
            isScrolling -> {
                // Durante o swipe só marca pendência; flushScrollRefresh() aplica depois.
                if (currentIndexChanged || preparedChanged) pendingScrollRefresh = true
            }
            // A full refresh rebinds with the new current index, so isCurrentPage and the
            // listener's current-story checks update.
            currentIndexChanged || preparedChanged -> attachedHolders.forEach { it.refresh() }
            else -> attachedHolders.forEach { it.refreshPlayback() }
        }
    }

    /** Aplica o refresh adiado durante o scroll. */
    fun flushScrollRefresh() {
        if (!pendingScrollRefresh) return
        pendingScrollRefresh = false
        // refresh() completo (não só refreshPlayback): o currentIndex ou as stories preparadas mudaram.
        attachedHolders.forEach { it.refresh() }
    }

    // Example: with 3 looping stories, position 7 maps to 1; without the loop, position 5 clamps
    // to 2, and an empty list gives 0.
    fun mapToRealPosition(position: Int): Int {
        if (realCount == 0) return 0
        return if (isLooping) position % realCount else position.coerceIn(0, realCount - 1)
    }

    // Returns the clamped real index itself as the pager position, with no offset into the looping
    // range; for example, index 9 with 4 stories gives 3.
    fun initialPosition(realIndex: Int): Int {
        if (realCount == 0) return 0
        return realIndex.coerceIn(0, realCount - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalPlayerViewHolder =
        VerticalPlayerViewHolder(VerticalPlayerPageView(parent.context).apply {
            // Each page fills the whole pager in both directions.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT,
            )
        })

    override fun onBindViewHolder(holder: VerticalPlayerViewHolder, position: Int) {
        // Runs only when realCount is above zero, because getItemCount returns 0 for an empty
        // list, so the index lookup cannot fail.
        holder.bind(stories[mapToRealPosition(position)], playbackStates[stories[mapToRealPosition(position)].id])
    }

    override fun getItemCount(): Int = when {
        realCount == 0 -> 0
        // A near-endless list in which mapToRealPosition wraps every position back onto the real
        // stories.
        isLooping -> Int.MAX_VALUE
        else -> realCount
    }

    override fun onViewAttachedToWindow(holder: VerticalPlayerViewHolder) {
        super.onViewAttachedToWindow(holder)
        // A holder may have missed submits while it was detached, so it rebinds from the current
        // shared state as soon as it is attached.
        attachedHolders += holder
        holder.refresh()
    }

    override fun onViewDetachedFromWindow(holder: VerticalPlayerViewHolder) {
        // Removed before the superclass call so that no adapter-wide refresh reaches a holder that
        // is leaving the window.
        attachedHolders -= holder
        super.onViewDetachedFromWindow(holder)
    }

    // Updates only the insets; story, playback and listener are left as bound.
    fun refreshAttachedViews() {
        attachedHolders.forEach { it.refreshInsets() }
    }

    fun endInteractionExposures() {
        attachedHolders.forEach { it.endInteractionExposures() }
    }

    fun reinitInteractions() {
        attachedHolders.forEach { it.reinitInteractions() }
    }

    fun rebindCurrentView(currentPagerPosition: Int) {
        if (attachedHolders.isEmpty()) return
        val expectedRealIndex = mapToRealPosition(currentPagerPosition)
        // When looping, several attached holders can map to the same real index, and the first in
        // attach order is refreshed.
        val currentHolder = attachedHolders.firstOrNull { holder ->
            val position = holder.bindingAdapterPosition
            position != androidx.recyclerview.widget.RecyclerView.NO_POSITION &&
                mapToRealPosition(position) == expectedRealIndex
        }
        if (currentHolder != null) {
            currentHolder.refresh()
        } else {
            // If no holder matches, for example because the positions are not yet assigned, every
            // attached holder is rebound instead.
            attachedHolders.forEach { it.refresh() }
        }
    }

    fun prepareVisualReveal(currentPagerPosition: Int) {
        if (attachedHolders.isEmpty()) return
        val expectedRealIndex = mapToRealPosition(currentPagerPosition)
        // Unlike rebindCurrentView there is no fallback: if no attached holder matches, nothing is
        // prepared.
        attachedHolders.firstOrNull { holder ->
            val position = holder.bindingAdapterPosition
            position != androidx.recyclerview.widget.RecyclerView.NO_POSITION &&
                mapToRealPosition(position) == expectedRealIndex
        }?.prepareForVisualReveal()
    }

    // Matches by id, so two entries sharing an id would both count as current.
    private fun isCurrentStory(story: VerticalPlayerStory): Boolean =
        stories.getOrNull(currentIndex)?.id == story.id

    inner class VerticalPlayerViewHolder(private val pageView: VerticalPlayerPageView) :
        RecyclerView.ViewHolder(pageView) {

        /**
         * Null until the first bind; refresh, refreshPlayback and updateLoaderOwnership do nothing
         * before then.
         */
        private var boundStory: VerticalPlayerStory? = null
        /**
         * Last state handed to the page, used by refreshPlayback to skip states equal under ==.
         */
        private var lastAppliedPlayback: VerticalPlayerPlaybackState? = null
        /**
         * Tracks which story the custom buttons were built for, so repeated refreshes of the same
         * story do not call the factory again.
         */
        private var customButtonsBoundStoryId: String? = null

        fun bind(story: VerticalPlayerStory, playback: VerticalPlayerPlaybackState?) {
            lastAppliedPlayback = playback
            boundStory = story
            // Clears any vertical offset left on a recycled page before it shows another story.
            pageView.translationY = 0f
            pageView.setViewportInsets(viewportInsetsProvider())
            pageView.setTitleTopInset(titleTopInsetProvider())
            // May be null; the tap handler below reads isPlaying through a safe call and treats
            // null as not playing.
            val player = controller.playerFor(story.id)
            pageView.bind(
                story = story,
                playbackState = playback,
                hostMode = hostMode,
                presentationMode = presentationMode,
                player = player,
                isCurrentPage = isCurrentStory(story),
                // Listener por story: verifica a story atual em tempo de execução.
                listener = object : VerticalPlayerPageView.Listener {
                    override fun onSingleTap() {
                        // The state before the toggle decides which way the user switched.
                        val wasPlaying = controller.playerFor(story.id)?.isPlaying == true
                        controller.togglePlayPause()
                        onPlayPauseToggled(story, !wasPlaying)
                    }

                    override fun onSeek(positionMs: Long) = controller.seekTo(positionMs)

                    // Playback pauses while the user drags and resumes on release, with onSeek
                    // moving the position in between.
                    override fun onSeekStarted() = controller.pauseCurrentPlayback()

                    override fun onSeekFinished() = controller.resumeCurrentPlayback()

                    // Null values are dropped; the tracker's payload takes no nulls.
                    override fun onAnalyticsEvent(event: JOINTrackingEvent, payload: Map<String, Any?>) {
                        this@VerticalPlayerPagerAdapter.onInteractionEvent.invoke(
                            story,
                            event,
                            payload.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
                        )
                    }

                    override fun onContentLinkClick(url: String) =
                        this@VerticalPlayerPagerAdapter.onContentLinkClick.invoke(url)

                    override fun onAddToCart(offerId: String, onResult: (Boolean) -> Unit) =
                        this@VerticalPlayerPagerAdapter.onAddToCart.invoke(offerId, onResult)

                    override fun onShoppingRedirect(offerId: String) =
                        this@VerticalPlayerPagerAdapter.onShoppingRedirect.invoke(offerId)

                    override fun seeToCart() = this@VerticalPlayerPagerAdapter.onSeeToCart.invoke()

                    // Checked when the callback runs, so a page that finishes loading after the
                    // user swiped away reports nothing.
                    override fun onVisualReady() {
                        if (isCurrentStory(story)) this@VerticalPlayerPagerAdapter.onCurrentPageVisualReady.invoke(story)
                    }

                    override fun onVisualFallbackRequired() {
                        if (isCurrentStory(story)) {
                            this@VerticalPlayerPagerAdapter.onCurrentPageVisualFallbackRequired.invoke(story)
                        }
                    }
                },
                sessionToken = controller,
            )
            // The factory result is installed per story id; a null factory or a null result clears
            // the buttons with an empty list.
            if (customButtonsBoundStoryId != story.id) {
                customButtonsBoundStoryId = story.id
                pageView.setCustomActionButtons(
                    customActionButtonsFactory?.invoke(
                        VideoPlayerActionData(story.id, story.title, story.lastPublishDate),
                    ) ?: emptyList(),
                )
            }
        }

        /**
         * Full rebind with the latest playback state, which also rebuilds the listener and
         * recomputes isCurrentPage.
         */
        fun refresh() {
            val story = boundStory ?: return
            bind(story, playbackStates[story.id])
        }

        fun refreshPlayback() {
            val story = boundStory ?: return
            val state = playbackStates[story.id]
            // If the state is unchanged, the insets are not touched either; refreshInsets handles
            // that case.
            if (state == lastAppliedPlayback) return
            lastAppliedPlayback = state
            pageView.setViewportInsets(viewportInsetsProvider())
            pageView.setTitleTopInset(titleTopInsetProvider())
            pageView.updatePlayback(state)
        }

        /**
         * Called from submit before any refresh, so the page's loader follows the new current
         * story even while refreshes are deferred by a scroll.
         */
        fun updateLoaderOwnership() {
            val story = boundStory ?: return
            pageView.updateLoaderOwnership(isCurrentStory(story))
        }

        fun refreshInsets() {
            pageView.setViewportInsets(viewportInsetsProvider())
            pageView.setTitleTopInset(titleTopInsetProvider())
        }

        fun prepareForVisualReveal() {
            pageView.prepareForVisualReveal()
        }

        fun endInteractionExposures() {
            pageView.endInteractionExposures()
        }

        fun reinitInteractions() {
            // Resets the offset before the page reinitialises its interactions, as bind does.
            pageView.translationY = 0f
            pageView.reinitInteractions()
        }
    }
}
