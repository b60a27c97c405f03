/*
 * Holds one ExoPlayer from ExoPlayerPool that is already prepared for one PlayableItem, so a later
 * caller asking with the same key can take it over. The companion's prepare sets the pool limits,
 * acquires a player, resets it and loads the item's media source, then wraps it with a key built
 * from the item. After that, claim hands the player out at most once, while release returns an
 * unclaimed player to the pool.
 */
package com.telverio.androidsdk.internal.ui.feed

import android.content.Context

import androidx.annotation.MainThread
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaSource

import com.telverio.androidsdk.internal.media.JOINMediaFactory
import com.telverio.androidsdk.internal.media.PlayableItem
import com.telverio.androidsdk.internal.media.PlayerMemoryPolicy
import com.telverio.androidsdk.internal.ui.feed.content.ExoPlayerPool

/**
 * Holds one prepared feed player until it is claimed with the matching key or released.
 */
@OptIn(UnstableApi::class)
internal class FeedOpeningPlayerLease private constructor(
    private val key: FeedOpeningPlayerKey,
    private var player: ExoPlayer?,
) {
    @MainThread
    fun claim(requestedKey: FeedOpeningPlayerKey): ExoPlayer? {
        // A wrong key leaves the player held, so release can still return it to the pool.
        if (requestedKey != key) return null
        // Clearing the field makes a second claim return null and keeps release from pooling a
        // player the caller now owns.
        return player.also { player = null }
    }

    @MainThread
    fun release() {
        // Does nothing once the player is claimed or already released.
        val acquired = player ?: return
        player = null
        ExoPlayerPool.release(acquired)
    }

    companion object {
        @MainThread
        fun prepare(
            context: Context,
            item: PlayableItem,
            startPositionMs: Long?,
        ): FeedOpeningPlayerLease {
            val appContext = context.applicationContext
            ExoPlayerPool.configure(PlayerMemoryPolicy.playerPoolLimits(appContext))
            val playerHandle = ExoPlayerPool.acquire {
                JOINMediaFactory.createPlayer(
                    appContext,
                    JOINMediaFactory.components(appContext, PlayerMemoryPolicy.Preset.FEED),
                )
            }
            return runCatching {
                playerHandle.apply {
                    JOINMediaFactory.resetForReuse(this)
                    val mediaSource = JOINMediaFactory.createMediaSource(appContext, item)
                    if (startPositionMs != null) {
                        // EXACT seeking starts playback at the requested position.
                        setSeekParameters(SeekParameters.EXACT)
                        setMediaSource(mediaSource, startPositionMs)
                    } else {
                        setMediaSource(mediaSource)
                    }
                    prepare()
                }
                FeedOpeningPlayerLease(FeedOpeningPlayerKey.from(item), playerHandle)
            }.getOrElse { throwable ->
                ExoPlayerPool.discard(playerHandle)
                // The player is discarded from the pool before the error is rethrown, so no lease
                // or unprepared player is left behind.
                throw throwable
            }
        }
    }
}
