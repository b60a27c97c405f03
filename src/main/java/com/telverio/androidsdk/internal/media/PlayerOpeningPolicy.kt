/*
 * Holds the buffer durations, in milliseconds, that PlayerMemoryPolicy passes to
 * DefaultLoadControl; playback may start after only 150 ms are buffered.
 */
package com.telverio.androidsdk.internal.media

internal object PlayerOpeningPolicy {

    internal data class BufferDurations(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferAfterRebufferMs: Int,
    )

    val fastStart = BufferDurations(
        minBufferMs = 1_500,
        maxBufferMs = 10_000,
        bufferForPlaybackMs = 150,
        bufferAfterRebufferMs = 300,
    )
}
