/*
 * Keeps a Media3 preload manager in step with a window of playable items around the current index,
 * so that nearby sources are partly buffered before they play. The setWindow method first drops
 * sources whose index left the window or whose item changed. It then adds sources for new or
 * changed entries, and finally sets the playing index and invalidates. The status control reads
 * currentIndex, which setWindow writes before invalidating, and asks the policy how much to load
 * at each distance.
 */
package com.telverio.androidsdk.internal.media

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import kotlin.math.abs

/**
 * Wraps Media3 preloading while keeping callers MediaItem-native.
 */
@UnstableApi
internal class MediaWindowPreloadManager(
    context: Context,
    components: JOINMediaFactory.Components,
    private val policy: MediaWindowPreloadPolicy
) {
    private val appContext = context.applicationContext

    private var currentIndex = 0

    /**
     * The ranking data is the index given to manager.add. For example, with currentIndex 5 and an
     * adjacent window of 1, index 7 is at distance 2 and is not preloaded.
     */
    private val targetStatusControl = TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> { rankingData ->
        val durationMs = policy.durationMsForDistance(abs(rankingData - currentIndex))
        if (durationMs != null) {
            DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(durationMs)
        } else {
            DefaultPreloadManager.PreloadStatus.PRELOAD_STATUS_NOT_PRELOADED
        }
    }

    /**
     * Kept as a field so that buildPlayer can create players from the same builder and components
     * as the preload manager.
     */
    private val builder = DefaultPreloadManager.Builder(appContext, targetStatusControl)
        .setRenderersFactory(components.renderersFactory)
        .setLoadControl(components.loadControl)
        .setMediaSourceFactory(components.mediaSourceFactory)

    private val manager = builder.build()
    /**
     * Each index maps to the item and the source built for it. Items are compared with data-class
     * equality, so a change to any PlayableItem field rebuilds the source.
     */
    private val registered = linkedMapOf<Int, Pair<PlayableItem, MediaSource>>()

    fun buildPlayer(): ExoPlayer =
        builder.buildExoPlayer(JOINMediaFactory.configurePlayerBuilder(ExoPlayer.Builder(appContext)))

    fun setWindow(currentIndex: Int, entries: List<Entry>) {
        this.currentIndex = currentIndex
        val entriesByIndex = entries.associateBy { it.index }

        // Removal runs before adding so that a stale source is taken out of the manager before its
        // replacement is registered under the same index.
        registered.entries.removeAll { (index, registeredSource) ->
            val entry = entriesByIndex[index]
            val shouldRemove = entry == null || entry.item != registeredSource.first
            if (shouldRemove) manager.remove(registeredSource.second)
            shouldRemove
        }

        entries.forEach { entry ->
            val current = registered[entry.index]?.first
            if (current != entry.item) {
                val source = entry.buildSource()
                manager.add(source, entry.index)
                registered[entry.index] = entry.item to source
            }
        }

        manager.setCurrentPlayingIndex(currentIndex)
        // Makes the manager apply the status control again against the new currentIndex.
        manager.invalidate()
    }

    fun mediaSourceFor(mediaItem: MediaItem): MediaSource? = manager.getMediaSource(mediaItem)

    internal fun registeredSourceCount(): Int = registered.size

    fun release() {
        registered.clear()
        manager.release()
    }

    /**
     * buildSource runs only when the index has no source or holds a different item.
     */
    class Entry(val index: Int, val item: PlayableItem, val buildSource: () -> MediaSource)
}
