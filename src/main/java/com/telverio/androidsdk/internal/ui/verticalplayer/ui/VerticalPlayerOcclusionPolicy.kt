/*
 * Measures, in pixels, how far a candidate rectangle cuts into the player from its top or from its
 * bottom edge. Each public method first needs a real intersection, then counts only a candidate
 * that covers exactly one of the two edges, and returns 0 otherwise.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import kotlin.ranges.coerceIn

internal object VerticalPlayerOcclusionPolicy {
    fun topOverlap(
        playerLeft: Int,
        playerTop: Int,
        playerRight: Int,
        playerBottom: Int,
        candidateLeft: Int,
        candidateTop: Int,
        candidateRight: Int,
        candidateBottom: Int
    ): Int {
        if (!intersects(
                playerLeft,
                playerTop,
                playerRight,
                playerBottom,
                candidateLeft,
                candidateTop,
                candidateRight,
                candidateBottom
            )
        ) {
            return 0
        }

        val coversTopEdge = candidateTop <= playerTop
        val coversBottomEdge = candidateBottom >= playerBottom
        // A candidate that also reaches the bottom covers the whole player height, so it is not
        // counted as a top overlap.
        if (!coversTopEdge || coversBottomEdge) {
            return 0
        }

        // With the player top at 100 and its bottom at 900, a candidate bottom of 250 gives 150;
        // the clamp caps the result at the player height of 800.
        return (candidateBottom - playerTop).coerceIn(0, playerBottom - playerTop)
    }

    fun bottomOverlap(
        playerLeft: Int,
        playerTop: Int,
        playerRight: Int,
        playerBottom: Int,
        candidateLeft: Int,
        candidateTop: Int,
        candidateRight: Int,
        candidateBottom: Int
    ): Int {
        if (!intersects(
                playerLeft,
                playerTop,
                playerRight,
                playerBottom,
                candidateLeft,
                candidateTop,
                candidateRight,
                candidateBottom
            )
        ) {
            return 0
        }

        val coversTopEdge = candidateTop <= playerTop
        val coversBottomEdge = candidateBottom >= playerBottom
        // This mirrors the top case: a candidate that also reaches above the top spans the player
        // and returns 0.
        if (!coversBottomEdge || coversTopEdge) {
            return 0
        }

        return (playerBottom - candidateTop).coerceIn(0, playerBottom - playerTop)
    }

    private fun intersects(
        playerLeft: Int,
        playerTop: Int,
        playerRight: Int,
        playerBottom: Int,
        candidateLeft: Int,
        candidateTop: Int,
        candidateRight: Int,
        candidateBottom: Int
    ): Boolean {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return candidateBottom > playerTop &&
            candidateTop < playerBottom &&
            candidateRight > playerLeft &&
            candidateLeft < playerRight
    }
}
