/*
 * Abstract base frame for story interaction overlays. It stores the placement, timing and design
 * size of one interaction, and keeps its state in the shared view model under interactionId. It
 * fires onInteractionVisible and onInteractionExit from three sources: a global layout listener,
 * window visibility changes and the analytics flag. It plays an entrance slide once per instance,
 * and its sizing helpers pass work to InteractionTextScale, using either the stored size or a
 * caller-given design box.
 */
package com.telverio.androidsdk.internal.ui.interaction

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel

internal const val DEFAULT_INTERACTION_ELEVATION_DP = 8f

internal abstract class InteractionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Turning off clipping lets children draw outside this frame's padding and bounds.
        clipToPadding = false
        clipChildren = false
    }

    /**
     * This is the key for state reads and writes, so set it before touching state.
     */
    internal var interactionId: String = ""
    internal var position: Pair<Float, Float> = Pair(0f, 0f)
    internal var timing: Pair<Float, Float> = Pair(0f, 0f)
    internal var size: Pair<Int, Int> = Pair(0, 0)

    internal val viewModel: JOINStoriesViewModel get() = JOINGraph.getViewModel(context)
    /**
     * The getter ignores the backing field and asks the view model each time. The IGNORED default
     * is only what the setter overwrites.
     */
    internal var state: InteractionState = InteractionState.IGNORED
        get() = viewModel.getInteractionState(interactionId)
        set(value) {
            field = value
            viewModel.saveInteractionState(interactionId, value)
        }

    /**
     * Holds the wall-clock time of the latest attach, and is reset to 0 on detach.
     */
    internal var viewingTime: Long = 0L
    internal var engagingTime: Long = 0L
    internal var isFirstEngage = true

    internal var interactionViewed: Boolean = false
    internal var interactionHasBeenBlocking: Boolean = false

    private var hasAnimatedInitialAppearance: Boolean = false

    internal var onInteractionVisible: () -> Unit = {}
    internal var onInteractionExit: () -> Unit = {}

    private var analyticsActive: Boolean = false
    private var isPlayingInBackground: Boolean = false

    // ---------- Visibility tracking ----------
    private val visibilityListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (visibility == VISIBLE) {
            if (analyticsActive && isShown && windowVisibility == VISIBLE) {
                // The flag is never reset, so the slide-in plays at most once per instance, even
                // across reattaching.
                if (!hasAnimatedInitialAppearance) {
                    animateInitialAppearance()
                    hasAnimatedInitialAppearance = true
                }
                onInteractionVisible()
            }
        } else {
            onInteractionExit()
        }
    }

    init {
        // Registered at construction, before a window exists. onAttachedToWindow registers it
        // again after a detach has removed it.
        viewTreeObserver.addOnGlobalLayoutListener(visibilityListener)
    }

    internal fun setAnalyticsActive(active: Boolean) {
        analyticsActive = active
        // Turning analytics on reports visible only when the view is shown and its window is
        // visible. Any other case, including turning it off, reports exit.
        if (active && isShown && windowVisibility == VISIBLE) {
            onInteractionVisible()
        } else {
            onInteractionExit()
        }
    }

    private fun animateInitialAppearance() {
        // Converts 20 dp to pixels, for example 20 × 2.75 density = 55 px below the final spot.
        val translationPx = 20 * resources.displayMetrics.density
        alpha = 1f
        // Animating to the current rotation leaves the rotation unchanged while the view slides
        // up.
        val targetRotation = rotation

        translationY = translationPx

        animate()
            .translationY(0f)
            .rotation(targetRotation)
            .setDuration(400L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before adding keeps a single registration, so callbacks don't fire twice per
        // layout.
        viewTreeObserver.removeOnGlobalLayoutListener(visibilityListener)
        viewTreeObserver.addOnGlobalLayoutListener(visibilityListener)

        viewingTime = System.currentTimeMillis()
    }

    override fun onDetachedFromWindow() {
        // Runs before super so exit is reported while still attached. Analytics stays off until it
        // is re-enabled.
        setAnalyticsActive(false)
        viewingTime = 0L
        viewTreeObserver.removeOnGlobalLayoutListener(visibilityListener)

        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        // Visible fires only on return from a recorded background period. Hiding the window, or
        // any change while analytics is off, fires exit and marks background.
        if (visibility == VISIBLE && analyticsActive) {
            if (isPlayingInBackground) {
                onInteractionVisible()

                isPlayingInBackground = false
            }
        } else {
            onInteractionExit()

            isPlayingInBackground = true
        }
    }

    /**
     * Needs at least three entries, in 0..255, because argb packs bits without clamping. A null
     * channel becomes 255, and values are truncated. For example, alpha 0.5 gives 127.
     */
    internal fun getColor(colors: List<Float?>, alpha: Double): Int {
        return Color.argb(
            (alpha * 255).toInt(),
            colors[0]?.toInt() ?: 255,
            colors[1]?.toInt() ?: 255,
            colors[2]?.toInt() ?: 255
        )
    }

    /**
     * Corner radius per shape. sharp means no rounding.
     */
    enum class InteractionShapeType(val radius: Float = 0f) {
        pill(22f),
        rounded(12f),
        sharp(0f),
    }

    /**
     * Uses the stored size as design width and height. These are 0,0 until assigned.
     */
    internal fun interactionScaleForDesignSize(
        spec: InteractionScaleSpec,
    ): Float {
        return InteractionTextScale.scaleForDesignSize(
            size.first,
            size.second,
            spec,
        )
    }

    internal fun interactionScaleForDesignBox(
        designWidth: Float,
        designHeight: Float,
        spec: InteractionScaleSpec,
    ): Float {
        return InteractionTextScale.scaleForDesignDimensions(
            designWidth,
            designHeight,
            spec,
        )
    }

    /**
     * The max defaults to the base size, so scaling can shrink text but not enlarge it unless the
     * caller raises the cap.
     */
    internal fun scaledTextSizeForDesignSize(
        baseFontSize: Float,
        spec: InteractionScaleSpec,
        minFontSize: Float = 1f,
        maxFontSize: Float = baseFontSize,
    ): Float {
        return InteractionTextScale.scaledTextSizeSp(
            baseFontSize = baseFontSize,
            scale = interactionScaleForDesignSize(spec),
            minFontSize = minFontSize,
            maxFontSize = maxFontSize,
        )
    }

    /**
     * Like the text variant, but the caller must give the lower bound.
     */
    internal fun scaledDpValueForDesignSize(
        baseDpValue: Float,
        spec: InteractionScaleSpec,
        minDpValue: Float,
        maxDpValue: Float = baseDpValue,
    ): Float {
        return InteractionTextScale.scaledDpValue(
            baseDpValue = baseDpValue,
            scale = interactionScaleForDesignSize(spec),
            minDpValue = minDpValue,
            maxDpValue = maxDpValue,
        )
    }

    /**
     * Takes the design box from the caller instead of the stored size.
     */
    internal fun scaledTextSizeForDesignBox(
        baseFontSize: Float,
        designWidth: Float,
        designHeight: Float,
        spec: InteractionScaleSpec,
        minFontSize: Float = 1f,
        maxFontSize: Float = baseFontSize,
    ): Float {
        return InteractionTextScale.scaledTextSizeSp(
            baseFontSize = baseFontSize,
            scale = interactionScaleForDesignBox(designWidth, designHeight, spec),
            minFontSize = minFontSize,
            maxFontSize = maxFontSize,
        )
    }

    internal fun scaledDpValueForDesignBox(
        baseDpValue: Float,
        designWidth: Float,
        designHeight: Float,
        spec: InteractionScaleSpec,
        minDpValue: Float,
        maxDpValue: Float = baseDpValue,
    ): Float {
        return InteractionTextScale.scaledDpValue(
            baseDpValue = baseDpValue,
            scale = interactionScaleForDesignBox(designWidth, designHeight, spec),
            minDpValue = minDpValue,
            maxDpValue = maxDpValue,
        )
    }

    /**
     * The defaults read width and height at call time, so before layout both are 0. Density lets
     * the helper turn pixels back into dp.
     */
    internal fun interactionScaleForRenderedSize(
        renderedWidthPx: Int = width,
        renderedHeightPx: Int = height,
        spec: InteractionScaleSpec,
    ): Float {
        return InteractionTextScale.scaleForRenderedSize(
            renderedWidthPx = renderedWidthPx,
            renderedHeightPx = renderedHeightPx,
            density = resources.displayMetrics.density,
            spec = spec,
        )
    }
}
