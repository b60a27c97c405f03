/*
 * Builds ExoPlayer instances and media sources for playable items. `components` bundles a
 * renderers factory, a progressive media source factory and a load control from
 * `PlayerMemoryPolicy`, and `createPlayer` feeds that bundle into a builder. The media source
 * factory reads through the cached data source factory from `MediaDataSourceProvider`.
 * `createMediaSource` wraps a progressive source in a clipping source when the item has a clip
 * range. `resetForReuse` puts a player back into the state `createPlayer` hands out, so a pooled
 * player can be reused.
 */
package com.telverio.androidsdk.internal.media

import android.content.Context
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

@OptIn(UnstableApi::class)
internal object JOINMediaFactory {
    /**
     * The three builder inputs computed once, so several players can be created from the same
     * factories and load control.
     */
    data class Components(
        val renderersFactory: RenderersFactory,
        val mediaSourceFactory: MediaSource.Factory,
        val loadControl: LoadControl
    )

    fun components(
        context: Context,
        preset: PlayerMemoryPolicy.Preset
    ): Components {
        /**
         * Only the application context reaches the factories, so they do not hold on to a
         * shorter-lived caller context.
         */
        val appContext = context.applicationContext
        return Components(
            renderersFactory = renderersFactory(appContext),
            mediaSourceFactory = progressiveMediaSourceFactory(appContext),
            loadControl = PlayerMemoryPolicy.buildLoadControl(appContext, preset)
        )
    }

    fun createPlayer(context: Context, components: Components): ExoPlayer {
        val appContext = context.applicationContext
        // The built player is passed through `resetForReuse`, so new and reused players start from
        // identical settings.
        return configurePlayerBuilder(
            ExoPlayer.Builder(
                appContext,
                components.renderersFactory,
                components.mediaSourceFactory
            )
        )
            .setLoadControl(components.loadControl)
            .build()
            .apply { resetForReuse(this) }
    }

    /**
     * The main looper means player calls and callbacks happen on the main thread; with the frame
     * rate strategy off, the player never asks the display surface to change its frame rate.
     */
    fun configurePlayerBuilder(builder: ExoPlayer.Builder): ExoPlayer.Builder =
        builder.setLooper(Looper.getMainLooper())
            .setVideoChangeFrameRateStrategy(
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            )

    /**
     * Builds a new progressive factory on each call, but its data source factory is the shared
     * cached one.
     */
    fun createMediaSource(context: Context, item: PlayableItem): MediaSource =
        createMediaSource(
            item = item,
            factory = progressiveMediaSourceFactory(context.applicationContext)
        )

    fun createMediaSource(
        item: PlayableItem,
        factory: MediaSource.Factory
    ): MediaSource {
        val progressiveSource = factory.createMediaSource(item.toMediaItem())
        val clipEndMs = item.clipEndMs
        // A start at or below zero with no end means no clipping, e.g. start 0 and end null
        // returns the plain source, while start 1500 and end null clips from 1_500_000 µs to the
        // end of the source.
        if (item.clipStartMs <= 0L && clipEndMs == null) return progressiveSource
        // Positions are absolute in the source rather than relative to its default position;
        // dynamic clipping updates are allowed and no initial discontinuity is reported.
        return ClippingMediaSource.Builder(progressiveSource)
            .setStartPositionUs(item.clipStartMs.coerceAtLeast(0L) * 1_000L)
            .setEndPositionUs(
                if (clipEndMs != null) {
                    // Milliseconds to microseconds, e.g. 4000 ms becomes 4_000_000 µs.
                    clipEndMs * 1_000L
                } else {
                    C.TIME_END_OF_SOURCE
                }
            )
            .setEnableInitialDiscontinuity(false)
            .setAllowDynamicClippingUpdates(true)
            .setRelativeToDefaultPosition(false)
            .build()
    }

    /**
     * Pauses, stops and drops the playlist first, then restores speed, repeat mode, volume, audio
     * attributes and seek parameters to their defaults.
     */
    fun resetForReuse(player: ExoPlayer) {
        player.playWhenReady = false
        player.stop()
        player.clearMediaItems()
        player.setPlaybackSpeed(1f)
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.volume = 1f
        // Passing false means the player does not manage audio focus itself.
        player.setAudioAttributes(defaultAudioAttributes(), false)
        // Seeks snap to the nearest sync frame, which trades exact position for faster seeks.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
    }

    fun defaultAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

    /**
     * Codec buffers are queued asynchronously, and if a decoder fails to initialise the next
     * suitable decoder is tried.
     */
    private fun renderersFactory(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context.applicationContext)
            .forceEnableMediaCodecAsynchronousQueueing()
            .setEnableDecoderFallback(true)

    private fun progressiveMediaSourceFactory(context: Context): ProgressiveMediaSource.Factory =
        ProgressiveMediaSource.Factory(
            MediaDataSourceProvider.factory(context.applicationContext)
        )
}
