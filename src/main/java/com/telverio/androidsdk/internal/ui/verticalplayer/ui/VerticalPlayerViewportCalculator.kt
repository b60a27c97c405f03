/*
 * Places the video viewport inside a container after subtracting the top and bottom insets, and
 * derives a touch-interaction area from it. FILL sizing takes the whole remaining area unless a
 * 9:16 frame is forced. Otherwise calculate fits the largest 9:16 box and centers it.
 * calculateInteractionBounds then fits a 9:16 box inside any viewport, centered horizontally and
 * aligned to its bottom edge. Empty inputs give all-zero bounds.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import com.telverio.androidsdk.VerticalPlayerVideoSizing
import kotlin.math.roundToInt

/**
 * Центрирование вертикального плеера 9:16 с учётом отступов сверху и снизу.
 */
internal object VerticalPlayerViewportCalculator {

    /**
     * Height divided by width for a 9:16 frame.
     */
    private const val VERTICAL_VIEWPORT_RATIO = 1.7777778f

    fun calculate(
        containerWidth: Int,
        containerHeight: Int,
        videoSizing: VerticalPlayerVideoSizing,
        insets: VerticalPlayerViewportInsets = VerticalPlayerViewportInsets(),
        forceNineSixteenFrame: Boolean = false,
    ): VerticalPlayerViewportBounds {
        if (containerWidth <= 0 || containerHeight <= 0) {
            return VerticalPlayerViewportBounds(0, 0, 0, 0)
        }
        val topInset = insets.top.coerceAtLeast(0)
        val bottomInset = insets.bottom.coerceAtLeast(0)
        // Insets larger than the container leave a height of zero rather than a negative one.
        val availableHeight = (containerHeight - topInset - bottomInset).coerceAtLeast(0)

        if (videoSizing == VerticalPlayerVideoSizing.FILL && !forceNineSixteenFrame) {
            return VerticalPlayerViewportBounds(
                left = 0,
                top = topInset,
                width = containerWidth,
                height = availableHeight,
            )
        }

        val containerRatio = availableHeight.toDouble() / containerWidth
        var playerWidth = containerWidth
        var playerHeight = availableHeight

        // Example: width 1080 with 2400 available gives a ratio of 2.22, so the height becomes
        // 1920 and top gains 240. With 1600 available, the ratio of 1.48 gives width 900 and left
        // 90. An exact match keeps the full area.
        if (containerRatio > VERTICAL_VIEWPORT_RATIO) {
            playerWidth = containerWidth
            playerHeight = (playerWidth * VERTICAL_VIEWPORT_RATIO).roundToInt()
        } else if (containerRatio < VERTICAL_VIEWPORT_RATIO) {
            playerHeight = availableHeight
            playerWidth = (playerHeight / VERTICAL_VIEWPORT_RATIO).roundToInt()
        }

        val left = ((containerWidth - playerWidth) / 2f).roundToInt().coerceAtLeast(0)
        val top = topInset + ((availableHeight - playerHeight) / 2f).roundToInt().coerceAtLeast(0)

        return VerticalPlayerViewportBounds(
            left = left,
            top = top,
            width = playerWidth,
            height = playerHeight,
        )
    }

    fun calculateInteractionBounds(
        containerWidth: Int,
        containerHeight: Int,
        videoSizing: VerticalPlayerVideoSizing,
        insets: VerticalPlayerViewportInsets = VerticalPlayerViewportInsets(),
        forceNineSixteenFrame: Boolean = false,
    ): VerticalPlayerViewportBounds {
        val videoBounds = calculate(
            containerWidth = containerWidth,
            containerHeight = containerHeight,
            videoSizing = videoSizing,
            insets = insets,
            forceNineSixteenFrame = forceNineSixteenFrame,
        )
        return calculateInteractionBounds(videoBounds, videoSizing)
    }

    fun calculateInteractionBounds(
        videoBounds: VerticalPlayerViewportBounds,
        videoSizing: VerticalPlayerVideoSizing,
    ): VerticalPlayerViewportBounds {
        if (videoBounds.width <= 0 || videoBounds.height <= 0) {
            return VerticalPlayerViewportBounds(0, 0, 0, 0)
        }

        // Width over height for 9:16, the inverse of the viewport ratio.
        val targetRatio = 0.5625f
        val sourceRatio = videoBounds.width.toFloat() / videoBounds.height.toFloat()
        val width: Float
        val height: Float

        // Example: bounds of 1080 x 1600 are wider than 9:16, so the area is 900 x 1600 at left
        // +90. Bounds of 1080 x 2400 give 1080 x 1920 at top +480.
        if (sourceRatio > targetRatio) {
            height = videoBounds.height.toFloat()
            width = height * targetRatio
        } else {
            width = videoBounds.width.toFloat()
            height = width / targetRatio
        }

        val left = videoBounds.left + ((videoBounds.width - width) / 2f).roundToInt()
        // All of the leftover height goes above the area, which pins it to the bottom of the
        // bounds.
        val top = videoBounds.top + (videoBounds.height - height).roundToInt()
        return VerticalPlayerViewportBounds(
            left = left,
            top = top,
            width = width.roundToInt(),
            height = height.roundToInt(),
        )
    }
}
