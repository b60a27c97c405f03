/*
 * Extends the media3 DefaultTimeBar with a scrub preview. Scrub start, move and stop events from
 * the base bar show and hide a preview FrameLayout, with optional alpha fades, and ask a
 * PreviewLoader for data at most once per whole second of position. The same events report the
 * preview's x anchor over the bar and are forwarded to OnScrubListeners. Private base fields are
 * reached by reflection to thicken the bar while dragging, scale the scrubber and touch sizes, and
 * stretch the progress rect to the seek bounds on layout. Each reflective access is wrapped in
 * runCatching, so a missing field just skips that adjustment.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.verticalplayer.player.PreviewLoader
import java.lang.reflect.Field
import kotlin.math.roundToInt

/**
 * TimeBar with a scrub preview and adjustable size scale.
 */
@UnstableApi
internal class PreviewTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DefaultTimeBar(context, attrs) {

    companion object {
        /**
         * Heights in dp; updateBarHeight converts them to px through getDp, truncates them and
         * multiplies them by sizeScale.
         */
        private const val IDLE_BAR_HEIGHT_DP = 2f
        private const val DRAGGED_BAR_HEIGHT_DP = 4f
        /**
         * Bounds that applyScale clamps to, so 0.1 becomes 0.3 and 1.5 becomes 1.0, and scaled
         * sizes never exceed the base ones.
         */
        private const val MIN_SIZE_SCALE = 0.3f
        private const val MAX_SIZE_SCALE = 1.0f
    }

    /**
     * Each handle is null when the field can't be found or opened, and every later use goes
     * through a null-safe call, so that step is then skipped.
     */
    private val progressBarField = runCatching {
        DefaultTimeBar::class.java.getDeclaredField("progressBar").apply { isAccessible = true }
    }.getOrNull()

    private val seekBoundsField = runCatching {
        DefaultTimeBar::class.java.getDeclaredField("seekBounds").apply { isAccessible = true }
    }.getOrNull()

    private val barHeightField = runCatching {
        DefaultTimeBar::class.java.getDeclaredField("barHeight").apply { isAccessible = true }
    }.getOrNull()

    private val scrubberEnabledSizeField = reflectIntField("scrubberEnabledSize")
    private val scrubberDraggedSizeField = reflectIntField("scrubberDraggedSize")
    private val scrubberDisabledSizeField = reflectIntField("scrubberDisabledSize")
    private val touchTargetHeightField = reflectIntField("touchTargetHeight")

    /**
     * Captured once, after the superclass constructor has set the base values. applyScale always
     * multiplies these originals rather than the current sizes, so repeated scaling doesn't
     * compound; each falls back to 0 when unreadable.
     */
    private val baseScrubberEnabledSize =
        runCatching { scrubberEnabledSizeField?.getInt(this) }.getOrNull() ?: 0
    private val baseScrubberDraggedSize =
        runCatching { scrubberDraggedSizeField?.getInt(this) }.getOrNull() ?: 0
    private val baseScrubberDisabledSize =
        runCatching { scrubberDisabledSizeField?.getInt(this) }.getOrNull() ?: 0
    private val baseTouchTargetHeight =
        runCatching { touchTargetHeightField?.getInt(this) }.getOrNull() ?: 0

    /**
     * Starts at 1 so the initial sizes equal the base ones.
     */
    private var sizeScale = 1f

    private var previewLoader: PreviewLoader? = null

    // Preview views
    private var previewFrameLayout: FrameLayout? = null
    /**
     * Receives the preview's x position in this view's coordinates, or null when no preview should
     * be anchored.
     */
    private var previewAnchorChangeListener: ((Float?) -> Unit)? = null
    private var isPreviewEnabled: Boolean = true

    private var isPreviewAnimationEnabled: Boolean = true

    // Whether to auto-hide preview when scrubbing stops
    private var autoHidePreview: Boolean = true

    // Current state
    private var isPreviewShowing = false
    /**
     * Kept so a later show, hide or detach can cancel a fade still in progress.
     */
    private var previewAnimator: Animator? = null

    // Listeners
    private val scrubListeners = mutableListOf<OnScrubListener>()

    // Track last loaded position to avoid reloading
    private var lastPreviewSecond: Long = -1
    /**
     * Together with lastPreviewSecond this forms the key that suppresses repeat loads; -1 seconds
     * means nothing is loaded and forces the next request.
     */
    private var lastDuration: Long = 0
    private var isScrubbing = false
    /**
     * Mirrors the value given to setDuration; previews load only while it is positive.
     */
    private var currentDuration = 0L
    /**
     * Passed with each position to ScrubPreviewAvailabilityPolicy; setPreviewLimit keeps it at
     * zero or above.
     */
    private var previewLimitMs: Long = 0L

    init {
        // Hardware-free layer type while idle; scrubbing switches to a software layer and stopping
        // switches back.
        setLayerType(LAYER_TYPE_NONE, null)
        setPlayedColor(Color.WHITE)
        setBufferedColor(0x66FFFFFF)
        setScrubberColor(Color.WHITE)
        setUnplayedColor(0x66FFFFFF)

        updateBarHeight(getDp(IDLE_BAR_HEIGHT_DP).toInt())

        // Listens on the base bar itself and turns its events into preview handling, then forwards
        // them to this class's own listeners.
        addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                isScrubbing = true
                setLayerType(LAYER_TYPE_SOFTWARE, null)
                updateBarHeight(getDp(DRAGGED_BAR_HEIGHT_DP).toInt())

                if (isPreviewEnabled) {
                    showPreview()
                    // Loads at the start position straight away, so the preview doesn't wait for
                    // the first move.
                    loadPreviewForPosition(position)
                }
                scrubListeners.forEach { it.onScrubStart(this@PreviewTimeBar) }
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                // Only load preview if we're actually scrubbing (not just progress update)
                if (isPreviewEnabled && isScrubbing) {
                    loadPreviewForPosition(position)
                }
                // Forwards the position in whole seconds, e.g. 65400 ms becomes 65, with fromUser
                // always true.
                scrubListeners.forEach {
                    it.onScrubMove(
                        this@PreviewTimeBar,
                        (position / 1000).toInt(),
                        true
                    )
                }
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                isScrubbing = false
                setLayerType(LAYER_TYPE_NONE, null)

                updateBarHeight(getDp(IDLE_BAR_HEIGHT_DP).toInt())
                // With auto-hide off, the preview stays visible after release, but the anchor is
                // still cleared below.
                if (autoHidePreview && isPreviewEnabled) {
                    hidePreview()
                }
                previewAnchorChangeListener?.invoke(null)
                scrubListeners.forEach { it.onScrubStop(this@PreviewTimeBar) }
            }
        })
    }

    /**
     * Set the preview FrameLayout
     */
    fun setPreviewFrameLayout(frameLayout: FrameLayout?) {
        previewFrameLayout = frameLayout
    }

    fun setPreviewAnchorChangeListener(listener: ((Float?) -> Unit)?) {
        this.previewAnchorChangeListener = listener
    }

    /**
     * Set the preview loader (provides preview data)
     */
    fun setPreviewLoader(loader: PreviewLoader?) {
        this.previewLoader = loader
        // Reset tracking when loader changes
        lastPreviewSecond = -1
        lastDuration = 0
    }

    /**
     * Enable or disable preview functionality
     */
    fun setPreviewEnabled(enabled: Boolean) {
        isPreviewEnabled = enabled
        // Hides the preview, with a fade if animations are on, so a disabled preview doesn't stay
        // on screen.
        if (!enabled && isPreviewShowing) {
            hidePreview()
        }
    }

    /**
     * Enable or disable preview animations (show/hide)
     */
    fun setPreviewAnimationEnabled(enabled: Boolean) {
        isPreviewAnimationEnabled = enabled
    }

    /**
     * Set whether to auto-hide preview when scrubbing stops
     */
    fun setAutoHidePreview(autoHide: Boolean) {
        autoHidePreview = autoHide
    }

    /**
     * Show preview, fading it in when animations are enabled
     */
    fun showPreview() {
        if (!isPreviewEnabled) return
        val preview = previewFrameLayout ?: return

        // The cancel must come before VISIBLE is set, because cancelling a hide fade also fires
        // its end listener, which sets GONE.
        previewAnimator?.cancel()

        preview.visibility = android.view.View.VISIBLE
        if (isPreviewAnimationEnabled) {
            // Starting from 0 makes the fade-in begin transparent even if a fade-out was halfway
            // through.
            preview.alpha = 0f
            previewAnimator = ObjectAnimator.ofFloat(preview, android.view.View.ALPHA, 0f, 1f).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                start()
            }
        } else {
            preview.alpha = 1f
        }

        isPreviewShowing = true
    }

    /**
     * Hide preview, fading it out when animations are enabled
     */
    fun hidePreview() {
        // Unlike showPreview, this doesn't check isPreviewEnabled, so setPreviewEnabled(false) can
        // still hide the preview.
        val preview = previewFrameLayout ?: return

        previewAnimator?.cancel()
        if (isPreviewAnimationEnabled) {
            previewAnimator = ObjectAnimator.ofFloat(preview, android.view.View.ALPHA, 1f, 0f).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // GONE is set only when the fade ends, so the fade stays visible; this
                        // also runs when the fade is cancelled.
                        preview.visibility = android.view.View.GONE
                    }
                })
                start()
            }
        } else {
            preview.visibility = android.view.View.GONE
            preview.alpha = 0f
        }

        isPreviewShowing = false
    }

    private fun loadPreviewForPosition(positionMs: Long) {
        // Without a positive duration, no position fraction or second can be computed.
        if (currentDuration <= 0) return

        val loader = previewLoader ?: return

        // Clamps the position into the duration, e.g. -500 becomes 0.
        val safePosition = positionMs.coerceIn(0, currentDuration)
        val isAvailable = ScrubPreviewAvailabilityPolicy.isAvailable(safePosition, previewLimitMs)
        // Outside the allowed range, the anchor is cleared, the loader is cleared and the frame
        // hides without a fade. The -1 reset makes a return to an allowed position reload, even at
        // the same second.
        if (!isAvailable) {
            previewAnchorChangeListener?.invoke(null)
            loader.clearPreview()
            hidePreviewImmediately()
            lastPreviewSecond = -1
            return
        }

        previewAnchorChangeListener?.invoke(resolveAnchorForPosition(safePosition))

        // Brings the frame back after an immediate hide while the scrub continues.
        if (!isPreviewShowing) {
            showPreview()
        }

        // For example, 12300 ms and 12900 ms are both second 12 and cause one load, while 13000 ms
        // causes another; a changed duration forces a reload.
        val currentSecond = safePosition / 1000
        val durationChanged = currentDuration != lastDuration

        if (currentSecond != lastPreviewSecond || durationChanged) {
            lastPreviewSecond = currentSecond
            lastDuration = currentDuration

            // Load the preview
            loader.loadPreview(safePosition, currentDuration)
        }
    }

    /**
     * Used when leaving the allowed range mid-scrub, where a fade would lag behind the finger.
     */
    private fun hidePreviewImmediately() {
        previewAnimator?.cancel()
        previewFrameLayout?.apply {
            visibility = android.view.View.GONE
            alpha = 0f
        }
        isPreviewShowing = false
    }

    fun setPreviewLimit(positionMs: Long) {
        previewLimitMs = positionMs.coerceAtLeast(0L)
    }

    override fun setPosition(position: Long) {
        // Only forwards to the base bar; the preview state is left untouched.
        super.setPosition(position)

        // Playback progress updates; the preview is driven by scrub events only
    }

    override fun setDuration(duration: Long) {
        super.setDuration(duration)
        // Reset preview tracking when duration changes
        if (currentDuration != duration) {
            lastPreviewSecond = -1
            lastDuration = duration
        }
        currentDuration = duration
    }

    /**
     * Add scrub listener
     */
    fun addOnScrubListener(listener: OnScrubListener) {
        scrubListeners.add(listener)
    }

    /**
     * Remove scrub listener
     */
    fun removeOnScrubListener(listener: OnScrubListener) {
        scrubListeners.remove(listener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops a running fade once the view leaves the window.
        previewAnimator?.cancel()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after the base layout has computed its rects, so the widening isn't overwritten by
        // it.
        expandProgressBarToEdges()
    }

    private fun expandProgressBarToEdges() {
        // The Rect comes back by reference, so setting it in place changes the base bar's own
        // bounds. The equality check skips a redraw on layouts where nothing moved.
        val bounds = runCatching { seekBoundsField?.get(this) as? Rect }.getOrNull() ?: return
        val progressBar = resolveProgressBarRect() ?: return
        if (progressBar.left == bounds.left && progressBar.right == bounds.right) {
            return
        }
        progressBar.set(bounds.left, progressBar.top, bounds.right, progressBar.bottom)
        invalidate()
    }

    private fun resolveProgressBarRect(): Rect? {
        return runCatching { progressBarField?.get(this) }
            .getOrNull() as? Rect
    }

    /**
     * Maps the position linearly onto the progress rect; for example, left 20, width 400 and 30000
     * of 120000 ms give a fraction of 0.25, so the anchor is 120. With no duration, the anchor is
     * the centre.
     */
    private fun resolveAnchorForPosition(positionMs: Long): Float? {
        val progressBar = resolveProgressBarRect() ?: return null
        if (currentDuration <= 0L) {
            return progressBar.exactCenterX()
        }
        val fraction = (positionMs.toFloat() / currentDuration.toFloat()).coerceIn(0f, 1f)
        return progressBar.left + progressBar.width() * fraction
    }

    /**
     * Listener interface for scrub events
     */
    interface OnScrubListener {
        fun onScrubStart(previewBar: PreviewTimeBar)
        /**
         * Progress is whole seconds of position, not milliseconds.
         */
        fun onScrubMove(previewBar: PreviewTimeBar, progress: Int, fromUser: Boolean)
        fun onScrubStop(previewBar: PreviewTimeBar)
    }

    private fun reflectIntField(name: String): Field? = runCatching {
        DefaultTimeBar::class.java.getDeclaredField(name).apply { isAccessible = true }
    }.getOrNull()

    /**
     * For example, 4 dp at density 2 is 8 px, and with a scale of 0.5 it becomes 4 px; the result
     * is never below 1 px. It writes and redraws only when the value differs or can't be read.
     */
    private fun updateBarHeight(heightPx: Int) {
        val scaledHeight = (heightPx * sizeScale).roundToInt().coerceAtLeast(1)
        val current = runCatching { barHeightField?.getInt(this) }.getOrNull()
        if (current == null || current != scaledHeight) {
            runCatching { barHeightField?.setInt(this, scaledHeight) }
            invalidate()
        }
    }

    /**
     * Returns early when the clamped scale is unchanged. Otherwise it scales each size from its
     * base value and reapplies the bar height for the current idle or dragged state. It then
     * requests layout so the new sizes are measured again.
     */
    fun applyScale(scale: Float) {
        val clamped = scale.coerceIn(MIN_SIZE_SCALE, MAX_SIZE_SCALE)
        if (sizeScale == clamped) return
        sizeScale = clamped

        runCatching {
            scrubberEnabledSizeField?.setInt(
                this,
                (baseScrubberEnabledSize * clamped).roundToInt()
            )
        }
        runCatching {
            scrubberDraggedSizeField?.setInt(
                this,
                (baseScrubberDraggedSize * clamped).roundToInt()
            )
        }
        runCatching {
            scrubberDisabledSizeField?.setInt(
                this,
                (baseScrubberDisabledSize * clamped).roundToInt()
            )
        }
        runCatching {
            touchTargetHeightField?.setInt(
                this,
                (baseTouchTargetHeight * clamped).roundToInt()
            )
        }

        val targetHeightDp = if (isScrubbing) DRAGGED_BAR_HEIGHT_DP else IDLE_BAR_HEIGHT_DP
        updateBarHeight(getDp(targetHeightDp).toInt())

        requestLayout()
        invalidate()
    }
}
