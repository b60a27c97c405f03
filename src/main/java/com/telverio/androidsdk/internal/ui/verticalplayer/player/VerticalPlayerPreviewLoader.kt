/*
 * Loads scrub-preview thumbnails of a video clip into an ImageView. loadPreview rounds the
 * requested position down to a whole second and shows a cached bitmap at once if there is one.
 * Otherwise it queues work on the worker, which lazily opens a single MediaMetadataRetriever,
 * grabs the nearest sync frame, shrinks it, caches it and posts it to the view. A shared request
 * counter lets newer requests, clearPreview and release make older work drop its result, and
 * release hands retriever and cache cleanup to worker.release.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import java.util.concurrent.atomic.AtomicLong

internal class VerticalPlayerPreviewLoader(
    private val videoUrl: String,
    private val clipStartMs: Long,
    private val previewImageView: ImageView
) : PreviewLoader {
    private val worker = SerializedResourceWorker()
    /**
     * Bumped by every loadPreview, clearPreview and release; queued work compares it with its own
     * id and discards the frame on mismatch.
     */
    private val requestVersion = AtomicLong(0L)
    private var retriever: MediaMetadataRetriever? = null
    /**
     * Every bitmap counts as 1, so the cache holds at most 12 frames whatever their pixel size;
     * keys are second-aligned positions in milliseconds.
     */
    private val frameCache = object : LruCache<Long, Bitmap>(FRAME_CACHE_SIZE) {
        override fun sizeOf(key: Long, value: Bitmap): Int = 1
    }
    private val previewWidth: Int
    private val previewHeight: Int

    init {
        // The target is 90x160 dp, so a density of 2.0 gives 180x320 pixels.
        val density = previewImageView.context.resources.displayMetrics.density
        previewWidth = (90 * density).toInt()
        previewHeight = (160 * density).toInt()
    }

    /**
     * One retriever is reused across requests; if setDataSource throws, the half-opened instance
     * is released and null is returned, so the next request tries again.
     */
    private fun getOrCreateRetriever(): MediaMetadataRetriever? {
        retriever?.let { return it }
        val created = MediaMetadataRetriever()
        return try {
            created.setDataSource(videoUrl, emptyMap())
            retriever = created
            created
        } catch (e: Exception) {
            runCatching { created.release() }
            null
        }
    }

    private fun resizeBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        check(!bitmap.isRecycled) { "Cannot resize a recycled bitmap" }

        val currentWidth = bitmap.width
        val currentHeight = bitmap.height

        // A frame already within bounds is copied rather than returned, so both branches yield a
        // new bitmap the caller may keep while recycling the source; larger frames are stretched
        // to the exact target size.
        if (currentWidth <= targetWidth && currentHeight <= targetHeight) {
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
                ?: error("Failed to copy bitmap")
        }

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    override fun loadPreview(currentPositionMs: Long, maxMs: Long) {
        if (worker.isReleased()) return
        if (!previewImageView.isAttachedToWindow) return

        // For example, position 4750 with max 10000 gives key 4000 and frame time (clipStartMs +
        // 4000) * 1000 microseconds; a negative max clamps everything to 0.
        val clampedPosition = currentPositionMs.coerceIn(0L, maxMs.coerceAtLeast(0L))
        val positionKey = (clampedPosition / 1000L) * 1000L
        val frameTimeUs = (clipStartMs + positionKey) * 1000L
        // The id is taken before the cache lookup, so even a cache hit invalidates still-pending
        // background work.
        val requestId = requestVersion.incrementAndGet()
        val cachedFrame = frameCache.get(positionKey)

        if (cachedFrame != null && !cachedFrame.isRecycled) {
            previewImageView.setImageBitmap(cachedFrame)
            previewImageView.visibility = View.VISIBLE
            return
        }

        worker.execute {
            try {
                // Checked before opening the retriever so superseded requests skip the costly
                // decode.
                if (requestVersion.get() != requestId) return@execute

                val frameRetriever = getOrCreateRetriever() ?: return@execute
                val frame = extractPreviewFrame(frameRetriever, frameTimeUs) ?: return@execute

                if (frame.isRecycled) return@execute

                if (worker.isReleased() || requestVersion.get() != requestId) {
                    frame.recycleSafely()
                    return@execute
                }

                val resizedFrame = try {
                    resizeBitmap(frame, previewWidth, previewHeight)
                } catch (e: Exception) {
                    frame.recycleSafely()
                    return@execute
                }

                if (resizedFrame !== frame) {
                    frame.recycleSafely()
                }

                if (resizedFrame.isRecycled || worker.isReleased() || requestVersion.get() != requestId) {
                    resizedFrame.recycleSafely()
                    return@execute
                }

                // Cached before posting, so a later request for the same second hits the cache
                // even if this post ends up not showing it.
                frameCache.put(positionKey, resizedFrame)

                // Re-checked on the UI thread because release, clearPreview or a newer request can
                // happen between post and run.
                previewImageView.post {
                    if (!worker.isReleased() &&
                        requestVersion.get() == requestId &&
                        previewImageView.isAttachedToWindow &&
                        !resizedFrame.isRecycled
                    ) {
                        previewImageView.setImageBitmap(resizedFrame)
                        previewImageView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Preview frames are best effort; failures are ignored.
            }
        }
    }

    override fun clearPreview() {
        // Bumping the version makes queued or running work discard its frame instead of showing it
        // after the clear.
        requestVersion.incrementAndGet()
        previewImageView.setImageDrawable(null)
        previewImageView.visibility = View.GONE
    }

    override fun release() {
        requestVersion.incrementAndGet()
        previewImageView.setImageDrawable(null)
        previewImageView.visibility = View.GONE
        worker.release {
            try {
                retriever?.release()
            } finally {
                retriever = null
                frameCache.evictAll()
            }
        }
    }

    /**
     * From API 27 the frame is decoded straight at preview size; older versions return a full-size
     * frame that resizeBitmap shrinks. OPTION_CLOSEST_SYNC picks the nearest sync frame, so the
     * image may be slightly off the exact time.
     */
    private fun extractPreviewFrame(frameRetriever: MediaMetadataRetriever, frameTimeUs: Long): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            frameRetriever.getScaledFrameAtTime(
                frameTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                previewWidth,
                previewHeight
            )
        } else {
            frameRetriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }
    }

    private companion object {
        const val FRAME_CACHE_SIZE = 12
    }
}

private fun Bitmap.recycleSafely() {
    if (!this.isRecycled) this.recycle()
}
