/*
 * Draws a ring whose stroke is a sweep gradient of the configured colors. While started, a value
 * animator turns the canvas through a full circle every 3 seconds, and the gradient ends in a
 * transparent tail so the ring looks like a spinning arc. While stopped, the gradient closes on
 * its first color and the ring rests rotated −90°. Changing colors or strokeWidth redraws
 * immediately, and the paint shader is rebuilt on every draw.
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

internal class LoaderProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Must hold at least one color, because getTrackPaint reads the first entry.
     */
    var colors: IntArray = intArrayOf(
        Color.parseColor("#D9222D"),
        Color.parseColor("#FFA800")
    )
        set(value) {
            field = value
            invalidate()
        }

    /**
     * In pixels; BubbleView assigns it on every measure.
     */
    var strokeWidth: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var isStarted: Boolean = false
        private set

    /**
     * −90° at rest turns the gradient's start from the right-hand side to the top of the ring.
     */
    private var rotationDegree = -90f

    /**
     * Linear 0→360° over DEFAULT_ROTATE_DURATION, repeating forever; each frame stores the angle
     * and redraws.
     */
    private val rotateValueAnimator = ValueAnimator
        .ofFloat(0f, 180f, 360f)
        .apply {
            addUpdateListener {
                rotationDegree = it.animatedValue as Float
                postInvalidate()
            }
            interpolator = LinearInterpolator()
            duration = DEFAULT_ROTATE_DURATION
            repeatCount = ValueAnimator.INFINITE
        }

    private val paint: Paint = Paint()
    private val rectF: RectF = RectF()

    override fun onDraw(canvas: Canvas) {
        getTrackPaint(paint)

        // Insetting by half the stroke keeps the whole stroke inside the view bounds.
        rectF.set(
            strokeWidth / 2,
            strokeWidth / 2,
            width - strokeWidth / 2,
            height - strokeWidth / 2
        )

        canvas.rotate(rotationDegree, width.toFloat() / 2, height.toFloat() / 2)
        canvas.drawOval(rectF, paint)
    }

    /**
     * paint.reset clears the previous shader and style; onDraw rebuilds them on the next frame.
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
        // Back to the resting angle, so a later start draws from −90° until the animator's first
        // update.
        rotationDegree = -90f
        isStarted = false
        invalidate()
    }

    /**
     * When started with two colors, positions are 0 and 0.85 for the colors, then 0.9 and 1 for
     * two transparent stops: the colors span 85% of the sweep and fade to nothing over the next
     * 5%.
     */
    private fun getTrackPaint(trackPaint: Paint) {
        val currentColors = this.colors.toMutableList()
        val positions = mutableListOf<Float>()

        if (isStarted) {
            // Spread the colors over the arc before the transparent tail
            if (currentColors.size > 1) {
                positions.addAll(
                    currentColors
                        .indices
                        .map { i -> (1 - LOADER_TRANSPARENT_TAIL_LENGTH) * i / (currentColors.size - 1) }
                )
            } else {
                positions.add(0f)
            }
            positions.add(1 - LOADER_TRANSPARENT_TAIL_LENGTH + LOADER_TRANSPARENT_SMOOTHNESS)
            positions.add(1f)

            currentColors.add(Color.TRANSPARENT)
            currentColors.add(Color.TRANSPARENT)
        } else {
            // When stopped, the first color is repeated at the end and positions are left null, so
            // the stops are spread evenly and the ring has no seam where the sweep wraps.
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
        const val DEFAULT_ROTATE_DURATION = 3000L
        /**
         * The fraction of the sweep left for the transparent tail; SMOOTHNESS is the part of it
         * over which the last color fades out.
         */
        const val LOADER_TRANSPARENT_TAIL_LENGTH = .15F
        const val LOADER_TRANSPARENT_SMOOTHNESS = .05F
    }
}
