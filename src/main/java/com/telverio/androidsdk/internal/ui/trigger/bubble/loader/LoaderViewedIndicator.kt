/*
 * Draws a ring in one color, by default grey at alpha 250 with a fixed 4-pixel stroke, that
 * BubbleView shows to mark content as viewed. It uses LoaderProgressBar's rotation duration and
 * tail constants, so when started it spins in step with the loader as a single-colored arc fading
 * into a transparent tail, and when stopped it draws a full ring. Color and alpha changes redraw
 * at once, and onDraw rebuilds the paint each frame because start and stop reset it.
 */
package com.telverio.androidsdk.internal.ui.trigger.bubble.loader

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

internal class LoaderViewedIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A fixed 4 pixels, not converted from dp, so it looks thinner on denser screens.
     */
    val strokeWidth: Float = DEFAULT_WIDTH
    var color: Int = DEFAULT_COLOR
        private set
    /**
     * Paint alpha, 0–255, applied on top of the color.
     */
    var indicatorAlpha: Int = DEFAULT_ALPHA
        private set
    private var rotationDegree = 0F

    var isStarted: Boolean = false
        private set

    private val rotateValueAnimator = buildRotateValueAnimator()
    private val paint: Paint = Paint()
    private val rectF: RectF = RectF()

    /**
     * Color and alpha go onto the paint first because getTrackPaint reads the paint's color back,
     * and the alpha just set is part of that color.
     */
    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.alpha = indicatorAlpha
        paint.strokeWidth = strokeWidth
        paint.isAntiAlias = true
        getTrackPaint(paint)

        rectF.set(
            strokeWidth / 2,
            strokeWidth / 2,
            width - strokeWidth / 2,
            height - strokeWidth / 2
        )

        // Rests at 0°, unlike LoaderProgressBar's −90°; a stopped ring is a single color, so its
        // angle makes no visible difference.
        canvas.rotate(rotationDegree, width.toFloat() / 2, height.toFloat() / 2)
        canvas.drawOval(rectF, paint)
    }

    fun updateColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun updateAlpha(alpha: Int) {
        this.indicatorAlpha = alpha
        invalidate()
    }

    /**
     * The reset drops the old shader; onDraw reassigns style, color, alpha and shader before
     * drawing.
     */
    fun start() {
        paint.reset()
        rotateValueAnimator.start()
        isStarted = true
        invalidate()
    }

    fun stop() {
        paint.reset()
        rotateValueAnimator.cancel()
        rotationDegree = 0F
        isStarted = false
        invalidate()
    }

    /**
     * Same linear full turn per 3 seconds as LoaderProgressBar, repeating until stop cancels it.
     */
    private fun buildRotateValueAnimator(): ValueAnimator =
        ValueAnimator
            .ofFloat(0f, 180f, 360f)
            .apply {
                addUpdateListener {
                    rotationDegree = it.animatedValue as Float
                    postInvalidate()
                }
                interpolator = LinearInterpolator()
                duration = LoaderProgressBar.DEFAULT_ROTATE_DURATION
                repeatCount = ValueAnimator.INFINITE
            }

    /**
     * The gradient starts from the single paint color. When started, the colors are the paint
     * color, transparent and transparent at positions 0, 0.9 (1 − 0.15 + 0.05) and 1, so the color
     * fades from the start of the sweep to fully transparent by 90%.
     */
    private fun getTrackPaint(trackPaint: Paint) {
        val currentColors = mutableListOf(trackPaint.color)
        val positions = mutableListOf<Float>()

        if (isStarted) {
            // Spread the colors over the arc before the transparent tail
            if (currentColors.size > 1) {
                positions.addAll(
                    currentColors
                        .indices
                        .map { i ->
                            (1 - LoaderProgressBar.LOADER_TRANSPARENT_TAIL_LENGTH) * i / (currentColors.size - 1)
                        }
                )
            } else {
                // With only the paint color in the list, the color stop sits at 0.
                positions.add(0f)
            }

            positions.add(1 - LoaderProgressBar.LOADER_TRANSPARENT_TAIL_LENGTH + LoaderProgressBar.LOADER_TRANSPARENT_SMOOTHNESS)
            positions.add(1f)

            currentColors.add(Color.TRANSPARENT)
            currentColors.add(Color.TRANSPARENT)
        } else {
            // When stopped, the color is repeated, giving a solid ring with evenly spaced stops.
            currentColors.add(currentColors[0])
        }

        trackPaint.shader = SweepGradient(
            (width / 2).toFloat(), (height / 2).toFloat(),
            currentColors.toIntArray(),
            positions.toFloatArray().takeIf { positions.isNotEmpty() }
        )
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeWidth = strokeWidth
        trackPaint.isAntiAlias = true
    }

    companion object {
        /**
         * Stroke width in pixels.
         */
        const val DEFAULT_WIDTH = 4f
        const val DEFAULT_COLOR = Color.GRAY
        /**
         * Nearly opaque on the 0–255 scale.
         */
        const val DEFAULT_ALPHA = 250
    }
}
