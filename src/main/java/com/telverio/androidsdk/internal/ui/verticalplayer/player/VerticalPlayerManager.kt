/*
 * Drives short-video playback for a vertical story feed by keeping one ExoPlayer slot per story in
 * a small window made of the current story plus an optional previous and next story.
 * activateWindow reconciles that window against the slots already held and returns leaving players
 * to a bounded pool. It prepares the current player at once and prepares its neighbours only after
 * the current one is READY, spaced out by short delays. Player listeners, a 100 ms progress loop
 * and audio-focus callbacks all report through onPlaybackUpdate and onPreparedStoriesChanged.
 * Failed playback is retried with growing delays, and a decoder-initialization failure narrows the
 * window to the current story until it becomes ready again.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import androidx.annotation.OptIn
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import androidx.media3.exoplayer.source.MediaSource

import com.telverio.androidsdk.internal.media.BoundedResourcePool
import com.telverio.androidsdk.internal.media.JOINMediaFactory
import com.telverio.androidsdk.internal.media.MediaResourceBudget
import com.telverio.androidsdk.internal.media.MediaWindowPreloadManager
import com.telverio.androidsdk.internal.media.MediaWindowPreloadPolicy
import com.telverio.androidsdk.internal.media.MediaWindowReconciler
import com.telverio.androidsdk.internal.media.PlayableItem
import com.telverio.androidsdk.internal.media.PlayerMemoryPolicy
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.model.toPlayableItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Implements VerticalPlayerEngine on top of the slot map and the pool. After release() the slot
 * map is empty, so per-story calls such as togglePlayPause find no player and return without
 * acting.
 */
@OptIn(UnstableApi::class)
internal class VerticalPlayerManager(
    context: Context,
    private val scope: CoroutineScope,
    private val onPlaybackUpdate: (String, VerticalPlayerPlaybackState) -> Unit,
    private val onPreparedStoriesChanged: (Set<String>) -> Unit,
    private val onViewedThresholdReached: (VerticalPlayerStory) -> Unit = {},
    private val onPlaybackError: (VerticalPlayerStory, PlaybackException) -> Unit = { _, _ -> }
) : VerticalPlayerEngine {
    // Only the application context is kept, so the manager does not hold on to an Activity passed
    // in as context.
    private val appContext = context.applicationContext
    // Shared by the preload manager and buildMediaSource, so preloaded sources and directly built
    // sources come from the same mediaSourceFactory.
    private val mediaComponents = JOINMediaFactory.components(appContext, PlayerMemoryPolicy.Preset.VERTICAL)
    // Buffers 2000 ms ahead for the current media and 1000 ms for neighbours. Its window is reset
    // by activateWindow, trimToCurrent and clearWindow, and sourceFor asks it for a preloaded
    // source before building a new one.
    private val preloadManager = MediaWindowPreloadManager(
        context = appContext,
        components = mediaComponents,
        policy = MediaWindowPreloadPolicy(
            currentDurationMs = CURRENT_MEDIA_PRELOAD_MS,
            adjacentDurationMs = ADJACENT_MEDIA_PRELOAD_MS
        )
    )
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Holds one Slot per story id. Entries leave only through releaseSlot, which also hands the
    // player back to the pool, and the linked map keeps iteration in insertion order.
    private val slots = linkedMapOf<String, Slot>()
    private val playerPoolLimits = PlayerMemoryPolicy.playerPoolLimits(appContext)
    // acquire reuses an idle player or builds one through the preload manager. Parking a player as
    // idle resets it and needs a lease from MediaResourceBudget, dropping an idle player gives
    // that lease back, and disposed players are released.
    private val playerPool = BoundedResourcePool<ExoPlayer>(
        initialMaxIdle = playerPoolLimits.maxIdle,
        dispose = ExoPlayer::release,
        initialMaxTotal = playerPoolLimits.maxTotal,
        tryRetain = MediaResourceBudget::tryAcquireSessionIdlePlayerLease,
        onIdleRemoved = { MediaResourceBudget.releaseSessionIdlePlayerLease() },
        prepareForIdle = JOINMediaFactory::resetForReuse
    )
    // View time is counted per story id and is never cleared here, so it survives clearWindow and
    // slot releases. Once an id enters viewedThresholdStoryIds, the viewed callback never fires
    // for it again in this manager's lifetime.
    private val effectiveViewedSeconds = mutableMapOf<String, Float>()
    private val viewedThresholdStoryIds = mutableSetOf<String>()
    // Set by activateWindow and cleared by clearWindow or by releasing that story's slot.
    // Listeners compare their story against it to decide whether they belong to the story on
    // screen.
    private var currentStoryId: String? = null
    private var currentStoryIndex = 0
    private var nextStoryId: String? = null
    private var progressJob: Job? = null
    private var isReleased = false
    // While true, the progress loop stays stopped and no deferred neighbour preparation is
    // scheduled.
    private var progressSuspendedForScroll = false
    // Becomes true only after the system grants focus. It gates both requesting and abandoning, so
    // each grant is abandoned at most once.
    private var audioFocusRequested = false
    private var audioFocusRequest: AudioFocusRequest? = null
    private var resumeOnAudioFocusGain = false
    // Acts only on the current story's player. A focus change that arrives while no current slot
    // exists is ignored.
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val player = currentStoryId?.let(::playerFor) ?: return@OnAudioFocusChangeListener
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Full volume undoes the 0.2 duck applied on AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
                player.volume = 1f
                if (resumeOnAudioFocusGain) player.play()
                resumeOnAudioFocusGain = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Clearing the flag here stops a later gain from restarting playback after a
                // permanent loss.
                resumeOnAudioFocusGain = false
                player.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Playback resumes on regain only if it was actually playing when focus was lost
                // transiently. A permanent loss (AUDIOFOCUS_LOSS) never resumes.
                resumeOnAudioFocusGain = player.isPlaying
                player.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Playback continues at 20 % volume. The next AUDIOFOCUS_GAIN restores it to 1.
                player.volume = 0.2f
            }
        }
    }
    /**
     * Codec fallback — временное ограничение окна после ошибки инициализации декодера.
     * Фактическая логика:
     * 1. `codecFallbackCurrentOnly` ограничивает окно только текущей медиа.
     * 2. После успешной подготовки новой current-медиа fallback очищается.
     */
    private var codecFallbackCurrentOnly = false

    // Order matters: reconcile, release leaving slots, record the new current story, reset the
    // preload window, create slots, then set playback per slot. For example, moving from B in
    // window A,B,C to C in window B,C,D releases A and creates D unprepared. B is paused and
    // rewound to 0 because it was the previous current story, while C is prepared and plays if
    // autoplay is set.
    override fun activateWindow(
        current: VerticalPlayerStory,
        previous: VerticalPlayerStory?,
        next: VerticalPlayerStory?,
        currentIndex: Int,
        autoplay: Boolean
    ) {
        if (isReleased) return

        // Read before currentStoryId changes. It decides which outgoing slot is rewound and
        // whether to give up audio focus.
        val previousCurrentStory = currentStoryId?.let { slots[it]?.story }
        nextStoryId = next?.id
        // The fallback flag is passed in so the plan can follow the current-only mode.
        val windowPlan = VerticalPlayerWindow(current, previous, next, codecFallbackCurrentOnly)
        // Compares the stories now held with the target stories by their PlayableItem identity.
        // leaving lists slots the new window no longer wants.
        val change = MediaWindowReconciler.reconcile(
            current = slots.values.map { it.story },
            target = windowPlan.targetStories.values,
            identityOf = VerticalPlayerStory::toPlayableItem
        )
        // Releasing first puts those players back into the pool, so ensureSlot below can reuse
        // them for new neighbours.
        change.leaving.forEach { story -> releaseSlot(story.id) }
        currentStoryId = current.id
        currentStoryIndex = currentIndex
        // Neighbour indices are taken relative to the current one (index - 1 and index + 1). In
        // fallback mode only the current entry is preloaded.
        preloadManager.setWindow(
            currentIndex = currentIndex,
            entries = buildList {
                add(preloadEntry(story = current, index = currentIndex))
                if (!codecFallbackCurrentOnly) {
                    previous?.let { add(preloadEntry(it, currentIndex - 1)) }
                    next?.let { add(preloadEntry(it, currentIndex + 1)) }
                }
            }
        )

        // The current slot is prepared at once. Neighbour slots are created IDLE and are left for
        // scheduleDeferredAdjacentPreparation.
        val currentSlot = ensureSlot(current, prepareImmediately = true)
        windowPlan.adjacentStories.forEach { story ->
            ensureSlot(story = story, prepareImmediately = false)
        }

        slots.values.forEach { slot ->
            slot.retryJob?.cancel()
            slot.retryJob = null
            val shouldPlay = slot.story.id == current.id && autoplay
            if (slot.story.id == current.id) {
                // Does nothing when the slot is already prepared or not IDLE, so a reused current
                // slot is not prepared twice.
                prepareSlot(slot)
                // A story that had played to the end starts again from 0 when it becomes current
                // once more.
                if (slot.player.playbackState == Player.STATE_ENDED) {
                    slot.player.seekTo(0L)
                }
                slot.player.setPlaybackSpeed(1f)
                // Setting playWhenReady as well lets a player that is still buffering start by
                // itself once READY, but only under autoplay.
                slot.player.playWhenReady = shouldPlay
                if (shouldPlay) {
                    requestAudioFocusIfNeeded(current)
                    slot.player.play()
                } else {
                    slot.player.pause()
                }
            } else {
                slot.player.playWhenReady = false
                slot.player.setPlaybackSpeed(1f)
                slot.player.pause()
                // Only the slot that was current before this change is rewound. Neighbours keep
                // their position; see shouldResetPlaybackPositionOnStoryChange.
                if (shouldResetPlaybackPositionOnStoryChange(previousCurrentStory?.id, current.id, slot.story.id)) {
                    slot.player.seekTo(0L)
                }
            }
            // State is published for every held slot, not only the current one.
            publishState(slot.story.id, slot.player, slot.story)
        }

        // Focus is kept only when the current story has sound and autoplay is on. Both other
        // branches give it up.
        if (current.hasSound && autoplay) {
            requestAudioFocusIfNeeded(current)
        } else if (current.hasSound) {
            abandonAudioFocusIfNeeded()
        } else {
            abandonAudioFocusIfNeeded()
        }

        // abandonAudioFocusIfNeeded returns early when no focus is held, so reaching it again
        // after the branch above has no further effect.
        if (previousCurrentStory?.id != current.id &&
            previousCurrentStory?.hasSound == true &&
            !current.hasSound
        ) {
            abandonAudioFocusIfNeeded()
        }
        // Starts the loop only when it is not already running and no scroll is active.
        ensureProgressUpdates()
        // This is a no-op until the current player is READY. In that case the STATE_READY listener
        // in ensureSlot schedules it instead.
        scheduleDeferredAdjacentPreparation(currentSlot)
        // Publishes the prepared set after new slots and prepare calls, so observers see slots
        // that are still IDLE drop out.
        publishPreparedStories()
    }

    // Focus is requested before play() and only for stories with sound. An unknown story id is
    // ignored.
    override fun togglePlayPause(storyId: String) {
        val slot = slots[storyId] ?: return
        val player = playerFor(storyId) ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            requestAudioFocusIfNeeded(slot.story)
            player.play()
        }
    }

    // Clamps positions to the player's duration, or to story.durationMs while the duration is
    // still unknown. For example, 90_000 with a 60_000 duration seeks to 60_000, and -5 seeks to
    // 0.
    override fun seekTo(storyId: String, positionMs: Long) {
        val slot = slots[storyId] ?: return
        val player = playerFor(storyId) ?: return
        // CLOSEST_SYNC snaps user seeks to a keyframe for speed. Resume seeks
        // (seekToResumePosition) use EXACT to land on the saved position.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        player.seekTo(positionMs.coerceIn(0L, player.duration.takeIf { it > 0L } ?: slot.story.durationMs))
        publishState(storyId, player, slot.story)
    }

    // Unlike seekTo, there is no upper clamp while the player's duration is unknown, so a saved
    // position is passed through unchanged until the real duration is known.
    override fun seekToResumePosition(storyId: String, positionMs: Long) {
        val slot = slots[storyId] ?: return
        val player = playerFor(storyId) ?: return
        player.setSeekParameters(SeekParameters.EXACT)
        val safePosition = positionMs.coerceAtLeast(0L)
        val playerDuration = player.duration
        val targetPosition = if (playerDuration > 0L) {
            safePosition.coerceAtMost(playerDuration)
        } else {
            safePosition
        }
        player.seekTo(targetPosition)
        publishState(storyId, player, slot.story)
    }

    override fun playerFor(storyId: String): ExoPlayer? = slots[storyId]?.player

    override fun pauseForHostVisibility(storyId: String): Boolean {
        // Read before pauseAll, because pause() clears playWhenReady. A player that is buffering
        // with intent to play also counts as playing, and a missing slot gives false.
        val wasPlaying = playerFor(storyId)?.let { it.isPlaying || it.playWhenReady } == true
        // Pauses every slot, not only this story's, and gives up audio focus.
        pauseAll(releaseAudioFocus = true)
        return wasPlaying
    }

    // Does not request focus directly. The onIsPlayingChanged listener requests it once the
    // current story actually starts playing.
    override fun resumeForHostVisibility(storyId: String) {
        val player = playerFor(storyId) ?: return
        player.playWhenReady = true
        player.play()
    }

    // Also puts every player back to 1x speed, matching the speed that view-time counting
    // requires.
    private fun pauseAll(releaseAudioFocus: Boolean) {
        slots.values.forEach { slot ->
            slot.player.pause()
            slot.player.setPlaybackSpeed(1f)
        }
        if (releaseAudioFocus) {
            abandonAudioFocusIfNeeded()
        }
    }

    // Empties the window but keeps the pool and the view-time counters, so activateWindow can be
    // called again afterwards, unlike after release().
    override fun clearWindow() {
        if (isReleased) return
        progressJob?.cancel()
        progressJob = null
        preloadManager.setWindow(currentIndex = 0, entries = emptyList())
        slots.keys.toList().forEach(::releaseSlot)
        currentStoryId = null
        nextStoryId = null
        abandonAudioFocusIfNeeded()
        publishPreparedStories()
    }

    // Keeps only the current slot, drops idle pooled players and preloads just the current story.
    // nextStoryId is cleared even when there is no current story.
    override fun trimToCurrent() {
        if (isReleased) return
        nextStoryId = null
        val currentId = currentStoryId ?: return
        val currentSlot = slots[currentId] ?: return
        // The keys are copied first because releaseSlot removes entries from slots while the loop
        // runs.
        slots.keys.filterNot { it == currentSlot.story.id }.toList().forEach(::releaseSlot)
        playerPool.clearIdle()
        preloadManager.setWindow(
            currentIndex = currentStoryIndex,
            entries = listOf(preloadEntry(currentSlot.story, currentStoryIndex))
        )
        publishPreparedStories()
    }

    // isReleased is set first, so each recyclePlayer call below sets the pool's idle limit to 0
    // and disposes of the player instead of parking it.
    override fun release() {
        if (isReleased) return
        isReleased = true
        progressJob?.cancel()
        progressJob = null
        slots.keys.toList().forEach(::releaseSlot)
        clearPlayerPool()
        preloadManager.release()
        abandonAudioFocusIfNeeded()
    }

    // Reset on acquire as well as before parking, so a player built fresh and a reused one start
    // from the same state.
    private fun acquirePlayer(): ExoPlayer =
        playerPool.acquire { preloadManager.buildPlayer() }.also(JOINMediaFactory::resetForReuse)

    private fun recyclePlayer(player: ExoPlayer) {
        if (isReleased) playerPool.configureMaxIdle(0)
        playerPool.release(player)
    }

    private fun clearPlayerPool() {
        playerPool.clear()
    }

    // An existing slot is reused only when the id, content identity, URL and both clip bounds all
    // match. For example, the same id with a changed clipEndMs releases the old slot and acquires
    // a new player.
    private fun ensureSlot(
        story: VerticalPlayerStory,
        prepareImmediately: Boolean
    ): Slot {
        val existing = slots[story.id]
        if (
            existing != null &&
            existing.story.contentIdentity == story.contentIdentity &&
            existing.story.videoUrl == story.videoUrl &&
            existing.story.clipStartMs == story.clipStartMs &&
            existing.story.clipEndMs == story.clipEndMs
        ) {
            if (prepareImmediately) {
                prepareSlot(existing)
            }
            return existing
        }
        if (existing != null) {
            releaseSlot(story.id)
        }

        val player = acquirePlayer()
        // Becoming-noisy handling (for example unplugging headphones) is turned on only for
        // stories with sound.
        player.setHandleAudioBecomingNoisy(story.hasSound)
        player.setMediaSource(sourceFor(story))
        // The listener below reads slot, which is only assigned after it. This is sound because the
        // listener is registered after that assignment, so no callback can run before slot
        // exists.
        lateinit var slot: Slot
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY resets the retry budget, so a later failure gets a fresh set
                    // of retries.
                    slot.retryCount = 0
                    slot.isPrepared = true
                    if (currentStoryId == story.id) {
                        /**
                         * Успешная подготовка текущей медиа подтверждает возврат к штатным
                         * media-codecs после временного fallback.
                         */
                        codecFallbackCurrentOnly = false
                        scheduleDeferredAdjacentPreparation(slot)
                    }
                }
                publishState(story.id, player, story)
            }

            // Focus is dropped only when the current story stops, does not intend to resume
            // (playWhenReady false) and is not waiting for a transient focus regain. Buffering
            // stalls and transient losses therefore keep focus.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (currentStoryId == story.id) {
                    if (isPlaying) {
                        requestAudioFocusIfNeeded(story)
                    } else if (!slot.player.playWhenReady && !resumeOnAudioFocusGain) {
                        abandonAudioFocusIfNeeded()
                    }
                }
                publishState(story.id, player, story)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Reports the error state with buffering forced off before the error callback
                // runs.
                publishState(story.id, player, story, isBufferingOverride = false)
                onPlaybackError(story, error)
                // The whole cause chain is checked. Decoder failures take the fallback path, and
                // all other errors take a plain retry.
                if (error.isDecoderInitializationError()) {
                    handleDecoderInitializationError(slot)
                } else {
                    scheduleRetry(slot)
                }
            }
        }
        slot = Slot(
            story = story,
            player = player,
            listener = listener
        )
        player.addListener(listener)
        // Registered in slots before prepare, so publishPreparedStories and the guards keyed on
        // slots[story.id] can see this slot.
        slots[story.id] = slot
        if (prepareImmediately) {
            prepareSlot(slot)
        }
        publishPreparedStories()
        publishState(story.id, player, story)
        return slot
    }

    // Also cancels any pending deferred prepare, so that job cannot run again later for a slot
    // already prepared here.
    private fun prepareSlot(slot: Slot) {
        if (isReleased || slot.isPrepared || slot.player.playbackState != Player.STATE_IDLE) return
        slot.deferredPrepareJob?.cancel()
        slot.deferredPrepareJob = null
        slot.player.prepare()
        publishPreparedStories()
    }

    // Runs only when the current player is READY, there is no fallback and no scroll. The next
    // story is sorted first, and each slot waits 60 ms × (position + 1), so next prepares at 60 ms
    // and previous at 120 ms. Skipped slots still take a position, so previous waits 120 ms even
    // when next is already prepared.
    private fun scheduleDeferredAdjacentPreparation(currentSlot: Slot) {
        if (isReleased || codecFallbackCurrentOnly || currentStoryId != currentSlot.story.id) return
        if (progressSuspendedForScroll) return
        if (currentSlot.player.playbackState != Player.STATE_READY) return
        slots.values
            .filter { it.story.id != currentSlot.story.id }
            .sortedBy { slot -> if (slot.story.id == nextStoryId) 0 else 1 }
            .forEachIndexed { index, slot ->
                if (slot.isPrepared || slot.player.playbackState != Player.STATE_IDLE) return@forEachIndexed
                slot.deferredPrepareJob?.cancel()
                slot.deferredPrepareJob = scope.launch(Dispatchers.Main.immediate) {
                    delay(DEFERRED_ADJACENT_PREPARE_DELAY_MS * (index + 1L))
                    // slots[...] === slot checks identity, so a slot that was released or replaced
                    // while the job waited is never prepared.
                    if (
                        isActive &&
                        !isReleased &&
                        !codecFallbackCurrentOnly &&
                        slots[slot.story.id] === slot &&
                        currentStoryId != null
                    ) {
                        prepareSlot(slot)
                    }
                }
            }
    }

    // Allows two retries per failure streak, waiting 400 ms and then 800 ms. Play intent and
    // position are captured when the retry is scheduled and restored after the new source is
    // prepared.
    private fun scheduleRetry(slot: Slot) {
        if (slot.retryCount >= MAX_RETRY_COUNT || isReleased) return
        val retryPlayWhenReady = slot.player.playWhenReady
        val retryPositionMs = slot.player.currentPosition.coerceAtLeast(0L)
        slot.retryCount += 1
        slot.retryJob?.cancel()
        slot.retryJob = scope.launch(Dispatchers.Main.immediate) {
            delay(RETRY_BASE_DELAY_MS * slot.retryCount)
            if (isActive && !isReleased && slots[slot.story.id] === slot) {
                // stop() and clearMediaItems() leave the player IDLE with nothing loaded, which
                // prepareSlot needs. sourceFor may hand back a preloaded source.
                slot.player.stop()
                slot.player.clearMediaItems()
                // Without this reset, prepareSlot's isPrepared guard would skip the new prepare.
                slot.isPrepared = false
                slot.player.setMediaSource(sourceFor(slot.story))
                prepareSlot(slot)
                if (retryPositionMs > 0L) slot.player.seekTo(retryPositionMs)
                slot.player.playWhenReady = retryPlayWhenReady
                if (retryPlayWhenReady) {
                    requestAudioFocusIfNeeded(slot.story)
                    slot.player.play()
                }
            }
        }
    }

    private fun handleDecoderInitializationError(slot: Slot) {
        // This flag stays set until the current story reaches STATE_READY (see ensureSlot's
        // listener). Until then, activateWindow builds a current-only window and deferred adjacent
        // preparation is blocked.
        codecFallbackCurrentOnly = true
        val activeStoryId = currentStoryId
        if (slot.story.id != activeStoryId) {
            /**
             * Если ошибка пришла от фоновой ранее подготовленной story,
             * она не получит прежний сценарий retry, поэтому безопаснее
             * немедленно вернуть ее player в пул. Фоновое медиа можно
             * подготовить заново, когда пользователь снова перейдет на историю.
             */
            releaseSlot(slot.story.id)
            publishPreparedStories()
            return
        }
        /**
         * Если сбой произошел в current-медиа, previous/next освобождаются,
         * чтобы они пересоздали player.
         */
        slots.values
            .filter { it.story.id != activeStoryId }
            .map { it.story.id }
            .forEach(::releaseSlot)
        // The current slot loses any pending deferred prepare and is marked unprepared so the
        // retry's prepareSlot call goes through.
        slot.deferredPrepareJob?.cancel()
        slot.deferredPrepareJob = null
        slot.isPrepared = false
        scheduleRetry(slot)
        publishPreparedStories()
    }

    // The source is built only when the preload manager calls buildSource, not when the entry is
    // created.
    private fun preloadEntry(
        story: VerticalPlayerStory,
        index: Int
    ): MediaWindowPreloadManager.Entry {
        return MediaWindowPreloadManager.Entry(
            index = index,
            item = story.toPlayableItem(),
            buildSource = { buildMediaSource(story) }
        )
    }

    // A source the preload manager already buffered for the same media item is preferred.
    // Otherwise a fresh source is built.
    private fun sourceFor(story: VerticalPlayerStory): MediaSource {
        val item = story.toPlayableItem()
        return preloadManager.mediaSourceFor(item.toMediaItem()) ?: buildMediaSource(item)
    }

    private fun buildMediaSource(story: VerticalPlayerStory): MediaSource =
        buildMediaSource(story.toPlayableItem())

    private fun buildMediaSource(item: PlayableItem): MediaSource =
        JOINMediaFactory.createMediaSource(item, mediaComponents.mediaSourceFactory)

    // Removing the slot first makes repeated calls return early. The listener is detached before
    // the player goes back to the pool, so a reused player cannot report into a slot that is gone.
    private fun releaseSlot(storyId: String) {
        val slot = slots.remove(storyId) ?: return
        slot.retryJob?.cancel()
        slot.deferredPrepareJob?.cancel()
        slot.player.removeListener(slot.listener)
        recyclePlayer(slot.player)
        // activateWindow sets currentStoryId only after releasing leavers, so it is not affected
        // here.
        if (currentStoryId == storyId) currentStoryId = null
        publishPreparedStories()
    }

    override fun setScrollActive(scrolling: Boolean) {
        // Repeated calls with the same value are ignored.
        if (scrolling == progressSuspendedForScroll) return
        progressSuspendedForScroll = scrolling
        if (scrolling) {
            progressJob?.cancel()
            progressJob = null
            slots.values.forEach { slot ->
                slot.deferredPrepareJob?.cancel()
                slot.deferredPrepareJob = null
            }
        } else {
            ensureProgressUpdates()
            // After a scroll ends, neighbours are prepared only if the current player is already
            // READY.
            currentStoryId?.let(slots::get)?.let(::scheduleDeferredAdjacentPreparation)
        }
    }

    private fun ensureProgressUpdates() {
        if (progressSuspendedForScroll) return
        if (progressJob?.isActive == true) return
        // Ticks every 100 ms on the main dispatcher and exits once the manager is released.
        progressJob = scope.launch(Dispatchers.Main.immediate) {
            while (isActive && !isReleased) {
                val slot = currentStoryId
                    ?.let(slots::get)
                if (slot != null) {
                    accumulateEffectiveViewTime(slot)
                    publishState(slot.story.id, slot.player, slot.story)
                }
                delay(PROGRESS_UPDATE_INTERVAL_MS)
            }
        }
    }

    // Each tick adds 0.1 s, but only while playing at 1x. The 5 s threshold therefore needs 50
    // such ticks, and time spent during a scroll or at another speed does not count.
    private fun accumulateEffectiveViewTime(slot: Slot) {
        if (!slot.player.isPlaying || slot.player.playbackParameters.speed != 1f) return
        if (viewedThresholdStoryIds.contains(slot.story.id)) return
        val nextValue = (effectiveViewedSeconds[slot.story.id] ?: 0f) + PROGRESS_UPDATE_INTERVAL_MS / 1_000f
        effectiveViewedSeconds[slot.story.id] = nextValue
        if (nextValue >= VIEWED_THRESHOLD_SECONDS) {
            viewedThresholdStoryIds.add(slot.story.id)
            onViewedThresholdReached(slot.story)
        }
    }

    // The position is floored at 0, and the story's own duration is used while the player's
    // duration is still unknown.
    private fun publishState(
        storyId: String,
        player: ExoPlayer,
        story: VerticalPlayerStory,
        isBufferingOverride: Boolean? = null
    ) {
        onPlaybackUpdate(
            storyId,
            VerticalPlayerPlaybackState(
                positionMs = player.currentPosition.coerceAtLeast(0L),
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0L),
                durationMs = player.duration.takeIf { it > 0L } ?: story.durationMs,
                isPlaying = player.isPlaying,
                isBuffering = (isBufferingOverride ?: player.playbackState) == Player.STATE_BUFFERING,
                isReady = player.playbackState == Player.STATE_READY,
                isEnded = player.playbackState == Player.STATE_ENDED
            )
        )
    }

    // A slot counts as prepared once flagged or while READY. IDLE neighbours waiting for deferred
    // preparation are left out.
    private fun publishPreparedStories() {
        onPreparedStoriesChanged(
            slots.values
                .filter { it.isPrepared || it.player.playbackState == Player.STATE_READY }
                .map { it.story.id }
                .toSet()
        )
    }

    // Does nothing for silent stories, while focus is already held, or after release. A denied
    // request leaves audioFocusRequested false, so the next play tries again, and focus is
    // requested as AUDIOFOCUS_GAIN_TRANSIENT.
    private fun requestAudioFocusIfNeeded(story: VerticalPlayerStory) {
        if (!story.hasSound || audioFocusRequested || isReleased) return
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true)
                .build()
            val focusResult = audioManager.requestAudioFocus(request)
            if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusRequest = request
                true
            } else {
                false
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        audioFocusRequested = granted
    }

    // Also clears the resume flag, so a gain that arrives after abandoning never restarts
    // playback.
    private fun abandonAudioFocusIfNeeded() {
        if (!audioFocusRequested) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
        audioFocusRequested = false
        resumeOnAudioFocusGain = false
    }

    // Although a data class, slots are compared by identity (===) in the coroutine guards, so a
    // replacement slot with equal fields is still treated as a different slot.
    private data class Slot(
        val story: VerticalPlayerStory,
        val player: ExoPlayer,
        val listener: Player.Listener,
        var isPrepared: Boolean = false,
        var retryCount: Int = 0,
        var retryJob: Job? = null,
        var deferredPrepareJob: Job? = null
    )

    companion object {
        /**
         * Number of retries per failure streak; reaching READY resets the count.
         */
        private const val MAX_RETRY_COUNT = 2
        private const val RETRY_BASE_DELAY_MS = 400L
        private const val CURRENT_MEDIA_PRELOAD_MS = 2_000L
        private const val ADJACENT_MEDIA_PRELOAD_MS = 1_000L
        /**
         * Шаг задержки отложенной подготовки соседних player'ов.
         */
        private const val DEFERRED_ADJACENT_PREPARE_DELAY_MS = 60L
        /**
         * Also the amount of time each progress tick adds to a story's view time.
         */
        private const val PROGRESS_UPDATE_INTERVAL_MS = 100L
        private const val VIEWED_THRESHOLD_SECONDS = 5f
    }
}

/**
 * Walks the cause chain from the exception itself. A DecoderInitializationException two levels
 * deep still gives true, while a chain that ends without one gives false.
 */
@OptIn(UnstableApi::class)
internal fun PlaybackException.isDecoderInitializationError(): Boolean {
    var cause: Throwable? = this
    while (cause != null) {
        if (cause is DecoderInitializationException) return true
        cause = cause.cause
    }
    return false
}

/**
 * True only for the slot of the story that was current before a change. For example, with previous
 * "a" and current "b", slot "a" gives true and slot "c" false, and a null or blank previous id
 * always gives false.
 */
internal fun shouldResetPlaybackPositionOnStoryChange(
    previousCurrentStoryId: String?,
    currentStoryId: String,
    slotStoryId: String
): Boolean {
    if (previousCurrentStoryId.isNullOrBlank()) return false
    if (previousCurrentStoryId == currentStoryId) return false
    return slotStoryId == previousCurrentStoryId
}
