/*
 * Derives ExoPlayer buffering limits from device memory. buildLoadControl reads the app heap
 * class, turns it into byte budgets through calculateBufferBudget, and combines them with the
 * PlayerOpeningPolicy.fastStart durations and a preset-specific back buffer into a
 * DefaultLoadControl. playerPoolLimits separately reads the low-RAM flag to cap how many players
 * may exist and how many may sit idle. The calculate functions take plain values, so they can run
 * without a Context.
 */
package com.telverio.androidsdk.internal.media

import android.app.ActivityManager
import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.upstream.DefaultAllocator

@OptIn(UnstableApi::class)
internal object PlayerMemoryPolicy {

    /**
     * Selects the byte cap, the heap share and the back-buffer length, so a new value needs a
     * branch in both when blocks that switch on it.
     */
    enum class Preset {
        FEED,
        VERTICAL,
    }

    /**
     * Byte targets for the regular player and for the preload player, each already clamped and
     * segment-aligned.
     */
    internal data class BufferBudget(
        val playerBytes: Int,
        val preloadBytes: Int,
    )

    internal data class PlayerPoolLimits(
        val maxTotal: Int,
        val maxIdle: Int,
    ) {
        /**
         * Throws IllegalArgumentException unless there is at least one player and idle players
         * never exceed the total; the low-RAM case of 1 total and 1 idle passes.
         */
        init {
            require(maxTotal >= 1)
            require(maxIdle in 0..maxTotal)
        }
    }

    private const val MEBIBYTE = 1024 * 1024
    private const val FEED_TARGET_BUFFER_MAX_BYTES = 24 * MEBIBYTE
    private const val VERTICAL_TARGET_BUFFER_MAX_BYTES = 16 * MEBIBYTE
    private const val PRELOAD_TARGET_BUFFER_MAX_BYTES = 8 * MEBIBYTE
    private const val FEED_BACK_BUFFER_MS = 4_000
    private const val VERTICAL_BACK_BUFFER_MS = 1_500
    private const val LOW_RAM_MAX_TOTAL_PLAYERS = 1
    private const val DEFAULT_MAX_TOTAL_PLAYERS = 3
    private const val MAX_IDLE_PLAYERS = 1

    fun buildLoadControl(context: Context, preset: Preset): LoadControl {
        val budget = calculateBufferBudget(
            memoryClassMiB = activityManager(context).memoryClass,
            preset = preset,
        )
        // With time prioritized over size, the player keeps loading until minBufferMs is buffered
        // even after the byte target is reached; trimOnReset makes the allocator release its
        // memory when the player resets.
        val builder = DefaultLoadControl.Builder()
            .setAllocator(
                DefaultAllocator(
                    /* trimOnReset = */ true,
                    C.DEFAULT_BUFFER_SEGMENT_SIZE,
                )
            )
            .setTargetBufferBytes(budget.playerBytes)
            .setPlayerTargetBufferBytes(PlayerId.PRELOAD.name, budget.preloadBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBufferDurationsMs(
                PlayerOpeningPolicy.fastStart.minBufferMs,
                PlayerOpeningPolicy.fastStart.maxBufferMs,
                PlayerOpeningPolicy.fastStart.bufferForPlaybackMs,
                PlayerOpeningPolicy.fastStart.bufferAfterRebufferMs,
            )

        when (preset) {
            // Keeps already played media, measured back from a keyframe, for seeking backwards;
            // VERTICAL keeps less than FEED.
            Preset.FEED -> builder.setBackBuffer(FEED_BACK_BUFFER_MS, true)
            Preset.VERTICAL -> builder.setBackBuffer(VERTICAL_BACK_BUFFER_MS, true)
        }
        return builder.build()
    }

    fun playerPoolLimits(context: Context): PlayerPoolLimits =
        calculatePlayerPoolLimits(isLowRamDevice = activityManager(context).isLowRamDevice)

    /**
     * maxIdle is 1 on both paths, so on a low-RAM device the single allowed player may also be the
     * idle one.
     */
    internal fun calculatePlayerPoolLimits(isLowRamDevice: Boolean): PlayerPoolLimits =
        PlayerPoolLimits(
            maxTotal = if (isLowRamDevice) LOW_RAM_MAX_TOTAL_PLAYERS else DEFAULT_MAX_TOTAL_PLAYERS,
            maxIdle = MAX_IDLE_PLAYERS,
        )

    internal fun calculateBufferBudget(memoryClassMiB: Int, preset: Preset): BufferBudget {
        // A memoryClass of zero or below is treated as 1 MiB; FEED then gets 1 MiB / 12, about 85
        // KiB, which segmentAlignedBudget rounds down to one 64 KiB segment.
        val dynamicHeapBytes = memoryClassMiB.coerceAtLeast(1).toLong() * MEBIBYTE
        // Each preset gets a byte cap and the share of the app heap it may use.
        val (playerMaxBytes, heapDivisor) = when (preset) {
            Preset.FEED -> FEED_TARGET_BUFFER_MAX_BYTES to 12L
            Preset.VERTICAL -> VERTICAL_TARGET_BUFFER_MAX_BYTES to 16L
        }

        // Example with a 192 MiB heap: FEED gets 16 MiB and preload gets 6 MiB, both under their
        // 24 and 8 MiB caps; with 512 MiB, FEED hits its 24 MiB cap and preload its 8 MiB cap.
        return BufferBudget(
            playerBytes = segmentAlignedBudget(
                candidateBytes = dynamicHeapBytes / heapDivisor,
                maxBytes = playerMaxBytes,
            ),
            preloadBytes = segmentAlignedBudget(
                candidateBytes = dynamicHeapBytes / 32L,
                maxBytes = PRELOAD_TARGET_BUFFER_MAX_BYTES,
            ),
        )
    }

    // Clamps to [one segment, maxBytes] and rounds down to a whole number of allocator segments.
    private fun segmentAlignedBudget(candidateBytes: Long, maxBytes: Int): Int {
        val bounded = candidateBytes
            .coerceAtMost(maxBytes.toLong())
            .coerceAtLeast(C.DEFAULT_BUFFER_SEGMENT_SIZE.toLong())
        // Integer division drops any partial segment; the result fits in an Int because bounded is
        // at most the larger of maxBytes and one segment.
        return ((bounded / C.DEFAULT_BUFFER_SEGMENT_SIZE) * C.DEFAULT_BUFFER_SEGMENT_SIZE).toInt()
    }

    private fun activityManager(context: Context): ActivityManager =
        context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
