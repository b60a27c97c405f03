/*
 * A single pool, shared across the process, that lends out ExoPlayer instances through a
 * BoundedResourcePool. The idle and total limits both start at three. A player that gets disposed
 * is released, and a player that goes back to idle first passes through
 * JOINMediaFactory.resetForReuse. Callers acquire a player with a creation lambda and hand it back
 * through release or discard.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import androidx.media3.exoplayer.ExoPlayer

import com.telverio.androidsdk.internal.media.BoundedResourcePool
import com.telverio.androidsdk.internal.media.JOINMediaFactory
import com.telverio.androidsdk.internal.media.PlayerMemoryPolicy

internal object ExoPlayerPool {
    /**
     * These are the idle and total limits in force until configure is called.
     */
    private const val DEFAULT_MAX_SIZE = 3
    private val delegate = BoundedResourcePool<ExoPlayer>(
        initialMaxIdle = DEFAULT_MAX_SIZE,
        initialMaxTotal = DEFAULT_MAX_SIZE,
        dispose = { it.release() },
        prepareForIdle = JOINMediaFactory::resetForReuse
    )

    /**
     * Replaces both limits with the policy's maxIdle and maxTotal values.
     */
    fun configure(limits: PlayerMemoryPolicy.PlayerPoolLimits) {
        delegate.configureLimits(limits.maxIdle, limits.maxTotal)
    }

    fun acquire(create: () -> ExoPlayer): ExoPlayer = delegate.acquire(create)

    fun release(player: ExoPlayer) {
        delegate.release(player)
    }

    fun discard(player: ExoPlayer) {
        delegate.discard(player)
    }

    fun clear() = delegate.clear()

    fun stats(): BoundedResourcePool.Stats = delegate.stats()
}
