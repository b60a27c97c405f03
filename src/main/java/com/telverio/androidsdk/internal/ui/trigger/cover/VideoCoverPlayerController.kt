/*
 * Plays a looping, muted video from a URL onto a TextureView's surface and reports progress
 * through Listener. prepare stores the URL and goes on only once a Surface exists; otherwise
 * onSurfaceTextureAvailable creates the Surface later and calls prepare again with the stored URL
 * if shouldPlay allows. Each prepare takes a generation from the lifecycle object, and every
 * player callback checks both the player identity and that generation, so callbacks from a
 * replaced player or an earlier prepare are dropped. stop keeps the player for reuse, while
 * releasePlayer discards it so the next prepare builds a new one from playerFactory.
 */
package com.telverio.androidsdk.internal.ui.trigger.cover

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.annotation.MainThread

/** Owns the TextureView + MediaPlayer lifecycle of a video cover. */
@MainThread
internal class VideoCoverPlayerController(
    private val listener: Listener,
    private val playerFactory: () -> MediaPlayer = { MediaPlayer() },
    private val surfaceFactory: (SurfaceTexture) -> Surface = { texture -> Surface(texture) },
) : TextureView.SurfaceTextureListener {

    interface Listener {
        fun shouldPlay(): Boolean
        fun onPlaybackStarted()
        fun onPlaybackReset()
        fun onPlaybackError()
        fun onVideoSizeChanged(width: Int, height: Int)
        fun onSurfaceSizeChanged()
        fun onSurfaceUpdated()
    }

    private val lifecycle = VideoCoverPlaybackLifecycle()

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null
    private var requestedUrl: String? = null
    private var videoWidth = 0
    private var videoHeight = 0

    fun prepare(url: String) {
        requestedUrl = url
        // With no surface yet, only the URL is remembered; onSurfaceTextureAvailable picks it up.
        val output = surface ?: return

        // The player is reused across prepares; a new one is made only when none exists, and the
        // lifecycle is told about it.
        val currentPlayer = player ?: playerFactory().also {
            player = it
            lifecycle.onPlayerCreated()
        }
        // A MediaPlayer that already holds a data source has to be reset before setDataSource can
        // be called again.
        resetPlayerForReuse()
        // Every listener registered below captures this generation to tell its own callbacks from
        // older ones.
        val generation = lifecycle.beginPreparing()

        try {
            currentPlayer.setDataSource(url)
            currentPlayer.setSurface(output)
            currentPlayer.isLooping = true

            currentPlayer.setOnVideoSizeChangedListener { changedPlayer, width, height ->
                if (changedPlayer === player && lifecycle.isCurrent(generation)) {
                    videoWidth = width
                    videoHeight = height
                    // Sizes the texture buffer to the decoded frames, e.g. 1280x720, once the
                    // video reports them.
                    updateBufferSize()
                    listener.onVideoSizeChanged(width, height)
                }
            }

            currentPlayer.setOnPreparedListener { preparedPlayer ->
                val isCurrent = preparedPlayer === player && lifecycle.acceptPrepared(generation)
                if (isCurrent) {
                    // shouldPlay may have turned false while preparing; stop then resets the
                    // player and clears the URL, so a new surface won't restart it.
                    if (!listener.shouldPlay()) {
                        stop()
                        return@setOnPreparedListener
                    }
                    try {
                        preparedPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        preparedPlayer.setVolume(0f, 0f)
                        preparedPlayer.start()
                        lifecycle.markStarted(generation)
                        listener.onPlaybackStarted()
                    } catch (e: Exception) {
                        reportError(generation)
                    }
                }
            }

            currentPlayer.setOnErrorListener { errorPlayer, _, _ ->
                if (errorPlayer === player) reportError(generation)
                // Returning true marks the error as handled, so MediaPlayer does not also fire its
                // completion callback.
                true
            }

            currentPlayer.prepareAsync()
        } catch (e: Exception) {
            // Failures in setDataSource, setSurface or prepareAsync land here under the same
            // generation.
            reportError(generation)
        }
    }

    fun stop() {
        // Clearing the request also keeps a later onSurfaceTextureAvailable
        // from restarting playback.
        requestedUrl = null
        resetPlayerForReuse()
    }

    fun releasePlayer() {
        requestedUrl = null
        lifecycle.release()
        val released = player
        // The field is cleared before release, so any late callback from this player fails its
        // identity check.
        player = null
        released?.let {
            runCatching { it.setSurface(null) }
            it.release()
        }
        listener.onPlaybackReset()
    }

    // The lifecycle picks pause plus reset, reset only or nothing; exceptions from calls made in
    // the wrong state are swallowed.
    private fun resetPlayerForReuse() {
        when (lifecycle.resetForReuse()) {
            VideoCoverPlaybackLifecycle.ResetAction.PAUSE_AND_RESET -> player?.let {
                runCatching { it.pause() }
                runCatching { it.reset() }
            }

            VideoCoverPlaybackLifecycle.ResetAction.RESET -> player?.let {
                runCatching { it.reset() }
            }

            VideoCoverPlaybackLifecycle.ResetAction.NONE -> Unit
        }
        listener.onPlaybackReset()
    }

    private fun detachSurface() {
        // The player is reset before its surface is taken away, and the Surface is released only
        // after the player stops using it.
        resetPlayerForReuse()
        player?.let { runCatching { it.setSurface(null) } }
        surface?.release()
        surface = null
        texture = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        detachSurface()
        texture = surface
        this.surface = surfaceFactory(surface)
        updateBufferSize()
        // This is where a prepare that returned early for lack of a surface resumes.
        if (listener.shouldPlay()) requestedUrl?.let(::prepare)
        listener.onSurfaceSizeChanged()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        listener.onSurfaceSizeChanged()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        detachSurface()
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        listener.onSurfaceUpdated()
    }

    private fun updateBufferSize() {
        // Both sizes stay 0 until the first size report, so nothing is applied before then.
        if (videoWidth <= 0 || videoHeight <= 0) return
        texture?.let { runCatching { it.setDefaultBufferSize(videoWidth, videoHeight) } }
    }

    private fun reportError(generation: Long) {
        if (lifecycle.markError(generation)) listener.onPlaybackError()
    }
}
