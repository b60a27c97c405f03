/*
 * Drives the vertical story player. It fetches stories through an injectable fetch action,
 * publishes them with per-story playback state as a VerticalPlayerUiState flow, and activates a
 * window on a VerticalPlayerEngine holding the current story and its looped previous and next
 * neighbours. Player callbacks return through handlePlaybackUpdate, which stores the state and,
 * for the active story in a resume group, writes progress to a FlowResumeStore; a grouped story is
 * reported as viewed when its group first counts as read. Feed results are applied on the main
 * dispatcher, and a delivery counter drops a success that a newer success or empty result has
 * overtaken. dispose() saves final progress first, then releases the engine and cancels the scope.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.StoryFetchPolicy
import com.telverio.androidsdk.internal.data.StoryLoadRequest
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.ui.StoryPosterPrefetchPipeline
import com.telverio.androidsdk.internal.ui.feed.model.FeedState
import com.telverio.androidsdk.internal.ui.player.session.PlaybackResumeState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerUiState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.toVerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeStore
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeTarget
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Swipe neighbours use the full playlist with wrap-around (first↔last).
 */
internal fun List<VerticalPlayerStory>.loopedRelativeTo(index: Int, delta: Int): VerticalPlayerStory? {
    if (isEmpty()) return null
    if (size == 1) return null
    // Example: with 5 stories, index 0 and delta -1 give -1, which wraps to 4; index 4 and delta 1
    // give 0. With 2 stories, both deltas from index 0 land on index 1, so previous and next are
    // the same story.
    val target = (index + delta).floorMod(size)
    // A delta that is a multiple of the size lands back on the current story, which does not count
    // as a neighbour.
    if (target == index) return null
    return getOrNull(target)
}

/**
 * Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up by size: -1
 * with size 5 gives -1, then 4. A non-positive size returns 0 instead of dividing by zero.
 */
private fun Int.floorMod(size: Int): Int {
    if (size <= 0) return 0
    val result = this % size
    return if (result < 0) result + size else result
}

/** Boundary for fetching, resume policy, UI state, and backend-neutral player lifecycle. */
internal class VerticalPlayerController(
    context: Context,
    private val alias: String,
    private val startIndex: Int,
    private val startStoryId: String?,
    private val maxStories: Int,
    private val customParameters: Map<String, String>,
    private val requestContext: StoryRequestContext?,
    private val fetchMode: VerticalPlayerFetchMode = VerticalPlayerFetchMode.STANDALONE,
    private val productId: String? = null,
    private val fetchPolicy: StoryFetchPolicy = StoryFetchPolicy.NETWORK_FIRST,
    initialHostPresenting: Boolean = true,
    playerManager: VerticalPlayerEngine? = null,
    fetchStoriesAction: ((StoryLoadRequest, (FeedState) -> Unit) -> Unit)? = null,
    resumeStore: FlowResumeStore? = null,
    private val widgetStoryOrder: List<String>? = null,
    private val onStoryViewed: (String, Int) -> Unit = { _, _ -> },
    private val onPlaybackError: (VerticalPlayerStory, PlaybackException) -> Unit = { _, _ -> }
) : VerticalPlayerCoordinator {
    // On the main-immediate dispatcher, a launch from a main-thread callback runs without being
    // re-posted. SupervisorJob keeps one failed launch from cancelling the others, and dispose()
    // cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val appContext = context.applicationContext
    // Key that registers this controller's poster prefetches; dispose() releases it.
    private val posterPrefetchOwner = StoryPosterPrefetchPipeline.newOwnerKey()
    // Seeded with initialHostPresenting. Its isHostPresenting decides whether neighbours are
    // preloaded and whether resume progress is written at all.
    private val playbackResumeState = PlaybackResumeState(initialHostPresenting)
    // Index last handed to activateWindow. selectStory() ignores a repeat of it; clearContent()
    // and changed content reset it to null so the next selection re-activates.
    private var lastActivatedIndex: Int? = null
    // Groups that the latest widget delivery supplied completely and in order; always empty in
    // standalone mode.
    private var resumeGroups: List<FlowContentGroup> = emptyList()
    // True only while selectStory() swaps the window. Playback callbacks fired during the switch
    // still update UI state but write no resume progress.
    private var changingStory = false
    // Progress is captured only after the active story itself reported real playback.
    private var activeProgressObserved = false
    // Playback second of the last resume write, used to throttle writes; reset whenever the active
    // story or the content changes.
    private var lastSavedSecond: Long? = null
    // Set by dispose(); after that, playback updates and progress captures are ignored.
    private var disposed = false
    // Incremented for every Success or Empty delivery. A success that waited for the resume store
    // is dropped if this counter moved in the meantime.
    private val contentDeliveryRevision = AtomicLong()

    private val _uiState = MutableStateFlow(VerticalPlayerUiState())
    override val uiState: StateFlow<VerticalPlayerUiState> = _uiState.asStateFlow()

    // Resolved on first use, so JOINGraph is reached only through the defaults below that need it.
    private val viewModel by lazy { JOINGraph.getViewModel(context) }
    private val flowResumeStore by lazy { resumeStore ?: viewModel.flowResumeStore }

    // The bound reference evaluates viewModel here, so a null fetch action resolves the view model
    // during construction.
    private val fetchStoriesAction: (StoryLoadRequest, (FeedState) -> Unit) -> Unit =
        fetchStoriesAction ?: viewModel::fetchStories
    // Without an injected engine, a VerticalPlayerManager is built on this scope and reports back
    // through the controller's own handlers.
    private val playerManager = playerManager ?: VerticalPlayerManager(
        context = context,
        scope = scope,
        onPlaybackUpdate = ::handlePlaybackUpdate,
        onPreparedStoriesChanged = ::handlePreparedStoriesChanged,
        onViewedThresholdReached = { story ->
            // Stories in a resume group are reported through their group instead.
            if (groupFor(story.id) == null) {
                // An ungrouped story is marked viewed with its publish date and then reported to
                // the host callback with its position.
                viewModel.setStoryViewed(story.id, story.lastPublishDate)
                onStoryViewed(story.id, story.position)
            }
        },
        onPlaybackError = onPlaybackError
    )

    // Runs after every property above is initialised, so the first fetch starts as soon as the
    // controller is built.
    init {
        fetchStories()
    }

    // Makes stories[index] the active story. It saves the departing story's progress, closes that
    // story's group when paging forward out of it, activates the engine window and prefetches
    // posters around the new index.
    override fun selectStory(index: Int, autoplay: Boolean) {
        val stories = _uiState.value.stories
        // An empty list or an out-of-range index leaves all state untouched.
        if (stories.isEmpty() || index !in stories.indices) return
        // Selecting the index that is already active does nothing, even when the autoplay value
        // differs.
        if (lastActivatedIndex == index) return

        // Save the departing story's progress before the window changes.
        captureResumeProgress()

        // Closing an open group is detected here, when paging forward away from
        // its last item.
        val leavingStory = currentStory()
        val leavingGroup = leavingStory?.id?.let { groupFor(it) }
        // Example: for a group at indices 3 to 5, paging from 5 to 6 finishes the group, but
        // wrapping from 5 to 0 does not, because the index decreases. A null lastActivatedIndex
        // means nothing was active yet, so no group is closed.
        if (leavingStory != null && leavingGroup != null && lastActivatedIndex != null &&
            playbackResumeState.isHostPresenting &&
            leavingGroup.items.lastOrNull()?.id == leavingStory.id &&
            index > _uiState.value.currentIndex &&
            leavingGroup.items.none { it.id == stories[index].id }
        ) {
            finishGroup(leavingGroup, leavingStory)
        }

        // The new story has not reported playback yet, so captures and the one-per-second throttle
        // start over.
        activeProgressObserved = false
        lastSavedSecond = null
        // Raised before the index changes and cleared after activation, so engine callbacks fired
        // in between cannot record progress against the wrong story.
        changingStory = true
        _uiState.update { state ->
            state.copy(currentIndex = index)
        }
        val story = stories[index]
        val previousStory = stories.loopedRelativeTo(index, -1)
        val nextStory = stories.loopedRelativeTo(index, 1)
        // The engine receives the value PlaybackResumeState returns for the caller's autoplay
        // flag, not the flag itself.
        val effectiveAutoplay = playbackResumeState.resolveAutoplay(autoplay)
        // Neighbours are handed over only while the host is presenting.
        playerManager.activateWindow(
            current = story,
            previous = previousStory.takeIf { playbackResumeState.isHostPresenting },
            next = nextStory.takeIf { playbackResumeState.isHostPresenting },
            currentIndex = index,
            autoplay = effectiveAutoplay
        )
        // A host that is not presenting keeps only the current player.
        if (!playbackResumeState.isHostPresenting) playerManager.trimToCurrent()
        // Recorded only after activateWindow returns, so a repeat call for this index returns
        // early.
        lastActivatedIndex = index
        changingStory = false
        // Posters are prefetched from the new index with wrap-around, matching the looped
        // neighbours.
        prefetchPosterWindow(stories, index)
    }

    override fun togglePlayPause() {
        val story = currentStory() ?: return
        playerManager.togglePlayPause(story.id)
    }

    // Seeks the current story and immediately publishes a synthetic playback state. The UI and
    // resume recording therefore see the new position without waiting for the player's own
    // callback.
    override fun seekTo(positionMs: Long) {
        val story = currentStory() ?: return
        val player = playerManager.playerFor(story.id)
        val previousState = _uiState.value.playbackStates[story.id]
        playerManager.seekTo(story.id, positionMs)
        // Buffered position falls back from the live player to the last published state, then to
        // 0. Duration takes the first positive value among the player, the last published state
        // and the story's own durationMs.
        handlePlaybackUpdate(
            storyId = story.id,
            newState = VerticalPlayerPlaybackState(
                positionMs = positionMs,
                bufferedPositionMs = player?.bufferedPosition
                    ?: previousState?.bufferedPositionMs
                    ?: 0L,
                durationMs = player?.duration?.takeIf { it > 0 }
                    ?: previousState?.durationMs?.takeIf { it > 0 }
                    ?: story.durationMs,
                isPlaying = player?.isPlaying == true,
                false,
                player?.playbackState == androidx.media3.common.Player.STATE_READY
            )
        )
    }

    override fun playerFor(storyId: String): Player? = playerManager.playerFor(storyId)

    // Delegates the current story's resume seek to the engine without publishing a state; a
    // fetched resume target is applied through this call.
    override fun seekToResumePosition(positionMs: Long) {
        val story = currentStory() ?: return
        playerManager.seekToResumePosition(story.id, positionMs)
    }

    // Scrub start: records whether playback had been requested (playWhenReady) before pausing, so
    // resumeCurrentPlayback() can decide whether to restart.
    override fun pauseCurrentPlayback() {
        val story = currentStory() ?: return
        val player = playerManager.playerFor(story.id)
        playbackResumeState.onScrubStarted(
            wasPlaybackRequested = player?.playWhenReady == true
        )
        player?.pause()
    }

    override fun resumeCurrentPlayback() {
        // Checked before the story lookup; playback restarts only when PlaybackResumeState allows
        // a scrub resume.
        if (!playbackResumeState.consumeScrubResume()) return
        val story = currentStory() ?: return
        playerManager.playerFor(story.id)?.play()
    }

    override fun setHostPresenting(presenting: Boolean) {
        // Capture while isHostPresenting still holds the previous value, so a host
        // that was not presenting records nothing.
        if (!presenting) captureResumeProgress()
        playbackResumeState.setHostPresenting(presenting)
    }

    override fun setHostTemporarilyHidden() {
        // Capture before hiding, while the previous presenting state still applies.
        captureResumeProgress()
        playbackResumeState.setHostTemporarilyHidden()
    }

    override fun pauseForHostVisibility() {
        // Captured before pausing, while the player still reports its live position.
        captureResumeProgress()
        val story = currentStory()
        // With no current story, the pause is recorded as not playing.
        val wasPlaying = story?.let { playerManager.pauseForHostVisibility(it.id) } ?: false
        playbackResumeState.onHostPaused(wasPlaybackActive = wasPlaying)
    }

    override fun trimForHostInvisibility() {
        // The same engine call that selectStory() makes when the host is not presenting.
        playerManager.trimToCurrent()
    }

    override fun setScrollActive(scrolling: Boolean) {
        playerManager.setScrollActive(scrolling)
    }

    override fun refreshContent() {
        // Same path as retry(): the current stories stay visible while the request runs.
        fetchStories()
    }

    override fun resumeForHostVisibility() {
        // The host-resume flag is consumed only when there is a story to resume.
        if (!playbackResumeState.canResumeHost()) return
        val story = currentStory() ?: return
        playbackResumeState.consumeHostResume()
        playerManager.resumeForHostVisibility(story.id)
    }

    override fun resumeForWarmOpen() {
        // The warm-open state change applies even when no story is current yet.
        playbackResumeState.onWarmOpen()
        val story = currentStory() ?: return
        playerManager.resumeForHostVisibility(story.id)
    }

    // Rewinds the current story to 0, resumes it through the host-visibility path and clears the
    // pending host resume.
    override fun restartCurrentPlayback() {
        val story = currentStory() ?: return
        playerManager.seekTo(story.id, 0L)
        playerManager.resumeForHostVisibility(story.id)
        playbackResumeState.clearHostResume()
    }

    // Null when there are no stories or currentIndex is out of range.
    fun currentStory(): VerticalPlayerStory? {
        val state = _uiState.value
        return state.stories.getOrNull(state.currentIndex)
    }

    // Every update is stored in uiState, even during a story change or while the host is hidden.
    // Only after that is resume progress considered, and only for the current story.
    private fun handlePlaybackUpdate(storyId: String, newState: VerticalPlayerPlaybackState) {
        if (disposed) return
        _uiState.update { state ->
            state.copy(playbackStates = state.playbackStates + (storyId to newState))
        }
        if (changingStory || !playbackResumeState.isHostPresenting) return
        // Only the active story's own playback writes resume progress, and only
        // once it is loaded and playing, or has ended.
        val story = currentStory()
        // Example: a ready but paused update is skipped. An ended update passes both checks and
        // forces a write past the throttle.
        if (story?.id != storyId || !(newState.isReady || newState.isEnded) ||
            !(newState.isPlaying || newState.isEnded)
        ) {
            return
        }
        // From here on, captureResumeProgress() may save this story's position.
        activeProgressObserved = true
        recordResumeProgress(storyId, newState, force = newState.isEnded)
    }

    // Linear scan: a story listed in several groups resolves to the first of them.
    private fun groupFor(storyId: String): com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup? =
        resumeGroups.firstOrNull { group -> group.items.any { it.id == storyId } }

    // Null for a null id or an ungrouped story; otherwise the store supplies the target for that
    // story's group.
    override fun resolveResumeTarget(storyId: String?): FlowResumeTarget? =
        storyId?.let(::groupFor)?.let(flowResumeStore::target)

    private fun recordResumeProgress(
        storyId: String,
        state: VerticalPlayerPlaybackState,
        force: Boolean
    ) {
        // Stories outside every resume group record nothing.
        val group = groupFor(storyId) ?: return
        // The end of the last item completes the group. Earlier items only save
        // progress.
        if (state.isEnded && group.items.lastOrNull()?.id == storyId) {
            // Both callers pass the current story's id, so currentStory() is the story that ended.
            currentStory()?.let { finishGroup(group, it) }
            return
        }
        // Guards the ratio below against division by zero and skips unknown durations.
        if (state.durationMs <= 0) return
        val wasRead = flowResumeStore.isRead(group)
        val onLast = group.items.lastOrNull()?.id == storyId
        // Example: 57000 of 60000 ms is exactly 0.95, so that position completes the group when
        // the story is the group's last item.
        val completed = onLast && state.positionMs.toDouble() / state.durationMs >= 0.95
        // Throttle writes to one per second of playback.
        val second = state.positionMs / 1000
        // Example: updates at 12300 and 12900 ms share second 12, so the second one is skipped and
        // 13050 ms writes again. Forced writes, and the first completion of an unread group,
        // always pass.
        if (!force && lastSavedSecond == second && !(completed && !wasRead)) return
        lastSavedSecond = second
        flowResumeStore.record(group, storyId, state.positionMs, state.durationMs)
        // Report the view once the group first counts as read.
        if (!wasRead && flowResumeStore.isRead(group)) {
            // Reported with the current story, which may be any item of the group.
            currentStory()?.let { onStoryViewed(it.id, it.position) }
        }
    }

    // Passes the group to the store's finish() and reports a view only on the unread-to-read
    // transition, so finishing a group that is already read reports nothing.
    private fun finishGroup(
        group: com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup,
        story: VerticalPlayerStory
    ) {
        val wasRead = flowResumeStore.isRead(group)
        flowResumeStore.finish(group)
        if (!wasRead) onStoryViewed(story.id, story.position)
    }

    /**
     * Records the active story's current position as resume progress, preferring
     * the live player position when the player is ready.
     */
    private fun captureResumeProgress() {
        if (disposed || changingStory || !activeProgressObserved ||
            !playbackResumeState.isHostPresenting
        ) {
            return
        }
        val story = currentStory() ?: return
        // A previously published state for the story is required; the live player only refines its
        // position and duration.
        val captured = _uiState.value.playbackStates[story.id] ?: return
        val player = playerManager.playerFor(story.id)
        val current = if (player?.playbackState == Player.STATE_READY) {
            captured.copy(positionMs = player.currentPosition, durationMs = player.duration)
        } else captured
        // Forced, so the one-per-second throttle cannot drop this save.
        recordResumeProgress(story.id, current, force = true)
    }

    private fun handlePreparedStoriesChanged(storyIds: Set<String>) {
        _uiState.update { state -> state.copy(preparedStoryIds = storyIds) }
    }

    override fun retry() {
        fetchStories()
    }

    // A start story id found in the list wins; otherwise the fallback is clamped. Example: with 3
    // stories and no match, fallback 7 gives 2 and -1 gives 0.
    private fun resolveTargetIndex(stories: List<VerticalPlayerStory>, fallback: Int): Int {
        if (stories.isEmpty()) return 0
        startStoryId?.let { storyId ->
            stories.indexOfFirst { it.id == storyId }
                .takeIf { it >= 0 }
                ?.let { return it }
        }
        return fallback.coerceIn(0, stories.lastIndex)
    }

    override fun dispose() {
        // Must run before disposed is set, because captureResumeProgress() returns once disposed
        // is true.
        captureResumeProgress()
        disposed = true
        StoryPosterPrefetchPipeline.releaseOwner(posterPrefetchOwner)
        playerManager.release()
        // Cancelling the scope stops feed-result coroutines that have not applied their results
        // yet.
        scope.cancel()
    }

    private fun fetchStories() {
        // Sets loading and clears the error and prepared ids but keeps the current stories, so a
        // refresh still shows the existing content.
        _uiState.update { state ->
            state.copy(
                isLoading = true,
                errorMessage = null,
                preparedStoryIds = emptySet()
            )
        }
        // A widget session with a start story id locates that story by id, so it is
        // fetched from index 0.
        val wireStartIndex = if (fetchMode == VerticalPlayerFetchMode.WIDGET && startStoryId != null) {
            0
        } else {
            startIndex
        }
        // Only the standalone request carries the fetch policy.
        val request = when (fetchMode) {
            VerticalPlayerFetchMode.WIDGET -> StoryLoadRequest.widgetSession(
                alias = alias,
                position = wireStartIndex,
                maxStories = maxStories,
                customParameters = customParameters,
                productId = productId,
                requestContext = requestContext
            )
            VerticalPlayerFetchMode.STANDALONE -> StoryLoadRequest.standalone(
                alias = alias,
                position = wireStartIndex,
                maxStories = maxStories,
                customParameters = customParameters,
                productId = productId,
                requestContext = requestContext,
                fetchPolicy = fetchPolicy
            )
        }
        // The revision is taken in the callback itself, before the launch: Success and Empty claim
        // a new value, while other states only read the current one.
        fetchStoriesAction(request) { state ->
            val deliveryRevision = when (state) {
                is FeedState.Success, is FeedState.Empty -> contentDeliveryRevision.incrementAndGet()
                else -> contentDeliveryRevision.get()
            }
            scope.launch {
                // Loading shows the spinner only when no stories are displayed, and keeps an error
                // message only alongside stories.
                when (state) {
                    is FeedState.Loading -> _uiState.update { current ->
                        current.copy(
                            isLoading = current.stories.isEmpty(),
                            errorMessage = current.errorMessage.takeIf { current.stories.isNotEmpty() }
                        )
                    }
                    is FeedState.Error -> _uiState.update { current ->
                        if (current.stories.isNotEmpty()) {
                            // With content on screen, an error only ends loading: the stories stay
                            // and no message is shown.
                            current.copy(isLoading = false)
                        } else {
                            // Without content, the error message is shown with the widget id.
                            current.copy(
                                widgetId = state.widgetId,
                                isLoading = false,
                                errorMessage = state.message,
                                preparedStoryIds = emptySet()
                            )
                        }
                    }
                    is FeedState.Empty -> clearContent(state.widgetId)
                    is FeedState.Success -> {
                        // Example: an order of [b, a, b, z] with delivered [a, b, c] gives [b, a].
                        // Duplicates collapse, and both unknown ids and unlisted stories drop out.
                        val orderedStories = if (
                            fetchMode == VerticalPlayerFetchMode.WIDGET &&
                            widgetStoryOrder != null
                        ) {
                            val storiesById = state.stories.associateBy { it.id }
                            widgetStoryOrder.distinct().mapNotNull { storiesById[it] }
                        } else {
                            state.stories
                        }
                        // Only a first delivery can fail this way; once stories are shown, a
                        // missing start story no longer clears them.
                        val requestedStoryUnavailable = fetchMode ==
                            VerticalPlayerFetchMode.WIDGET &&
                            _uiState.value.stories.isEmpty() &&
                            startStoryId != null &&
                            orderedStories.none { it.id == startStoryId }
                        // Both cases are handled as an empty feed.
                        if (orderedStories.isEmpty() || requestedStoryUnavailable) {
                            clearContent(state.widgetId)
                            return@launch
                        }
                        // Resume a group only when the feed delivered all of its
                        // items, in order.
                        val stories = orderedStories.map { it.toVerticalPlayerStory() }
                        val deliveredIds = stories.map { it.id }
                        val groups = if (fetchMode == VerticalPlayerFetchMode.WIDGET) {
                            // Example: group [x, y, z] is kept for delivery [x, q, y, z], but
                            // dropped for [y, x, z] or for a delivery missing z.
                            state.resumeGroups.filter { group ->
                                val groupIds = group.items.map { it.id }
                                deliveredIds.filter { it in groupIds.toHashSet() } ==
                                    groupIds
                            }
                        } else {
                            emptyList()
                        }
                        // The store is awaited only when groups exist, before any group target or
                        // record is read.
                        if (groups.isNotEmpty()) flowResumeStore.awaitReady()
                        // Example: this delivery took revision 4 and waited; a newer success or
                        // empty result raised the counter to 5, so this delivery is dropped.
                        if (deliveryRevision != contentDeliveryRevision.get()) {
                            return@launch
                        }
                        // Read after any wait, so this reflects deliveries applied in the
                        // meantime.
                        val previousState = _uiState.value
                        val previousStoryId = previousState.stories
                            .getOrNull(previousState.currentIndex)
                            ?.id
                        val previousContent = previousState.stories.map { it.contentIdentity }
                        val nextContent = stories.map { it.contentIdentity }
                        val contentChanged = previousContent != nextContent
                        val groupsChanged = groups != resumeGroups
                        // Progress is captured while resumeGroups and the UI still describe the
                        // old content; then the observed flag and the throttle start over.
                        if (contentChanged || groupsChanged) {
                            captureResumeProgress()
                            activeProgressObserved = false
                            lastSavedSecond = null
                        }
                        // Set before resolveResumeTarget below, which looks groups up in this
                        // list.
                        resumeGroups = groups
                        // A first delivery opens on the resume target; later
                        // deliveries keep the active story.
                        val resumeTarget = state.takeIf { previousState.stories.isEmpty() }
                            ?.let { resolveResumeTarget(startStoryId) }
                        // Priority: the story active before this delivery, then the resume target,
                        // then startStoryId or the feed's position. At most one of the first two
                        // applies, because a resume target exists only when no stories were shown.
                        // Example: a story that was at index 2 and now arrives at index 5 stays
                        // active at 5.
                        val retainedCurrent = previousStoryId
                            ?.let { id -> stories.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                        val resumeIndex = resumeTarget
                            ?.let { target -> stories.indexOfFirst { it.id == target.storyId }.takeIf { it >= 0 } }
                        val targetIndex = retainedCurrent
                            ?: resumeIndex
                            ?: resolveTargetIndex(stories, state.position)
                        // Only changed content forces selectStory() to re-activate
                        // the window.
                        if (contentChanged) lastActivatedIndex = null
                        // Ids of old stories whose content identity survives; playback and
                        // prepared entries for every other id are dropped.
                        val retainedStoryIds = previousState.stories
                            .filter { previousStory -> stories.any { it.contentIdentity == previousStory.contentIdentity } }
                            .map { it.id }
                            .toSet()
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                widgetId = state.widgetId,
                                stories = stories,
                                currentIndex = targetIndex,
                                playbackStates = it.playbackStates.filterKeys { storyId ->
                                    storyId in retainedStoryIds
                                },
                                preparedStoryIds = it.preparedStoryIds
                                    .filter { storyId -> storyId in retainedStoryIds }
                                    .toSet(),
                                errorMessage = null
                            )
                        }
                        // With a resume target, the story opens without autoplay, seeks to the
                        // saved position and resumes as a warm open only while the host is
                        // presenting. When neither content nor index changed, selectStory()
                        // returns early and the window stays as it is.
                        selectStory(targetIndex, autoplay = resumeTarget == null)
                        resumeTarget?.let { target ->
                            seekToResumePosition(target.positionMs)
                            if (playbackResumeState.isHostPresenting) resumeForWarmOpen()
                        }
                    }
                }
            }
        }
    }

    // Empties the engine window, groups and UI. errorMessage is null, so an empty feed shows as
    // empty rather than as a failure.
    private fun clearContent(widgetId: String) {
        playerManager.clearWindow()
        resumeGroups = emptyList()
        activeProgressObserved = false
        // The next delivery must re-activate, even at the same index.
        lastActivatedIndex = null
        _uiState.update { state ->
            state.copy(
                isLoading = false,
                widgetId = widgetId,
                stories = emptyList(),
                currentIndex = 0,
                playbackStates = emptyMap(),
                preparedStoryIds = emptySet(),
                errorMessage = null
            )
        }
    }

    private fun prefetchPosterWindow(stories: List<VerticalPlayerStory>, startIndex: Int) {
        // Prefetching is skipped when no application context is available.
        appContext?.let {
            StoryPosterPrefetchPipeline.prefetchWindow(
                context = it,
                ownerKey = posterPrefetchOwner,
                items = stories,
                startIndex = startIndex,
                wrapAround = true,
                storyId = VerticalPlayerStory::id,
                posterUrl = VerticalPlayerStory::posterUrl
            )
        }
    }
}
