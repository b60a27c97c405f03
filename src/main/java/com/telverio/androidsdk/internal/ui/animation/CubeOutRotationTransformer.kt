/*
 * Rotates each page by up to 90 degrees around its vertical edge for a cube-like swipe, and resets
 * pages outside the visible range. After every call it reports through animated whether the
 * position looks mid-transition.
 */
package com.telverio.androidsdk.internal.ui.animation

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class CubeOutRotationTransformer(
    private val animated: (Boolean) -> Unit
) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position > -1.0f && position < 1.0f) {
            page.cameraDistance = 11.0f * page.width * page.resources.displayMetrics.density
            // Pivots on the edge shared with the neighbour. At position -0.5 the page pivots on
            // its right edge with rotationY -45.
            page.pivotX = if (position < 0.0f) page.width.toFloat() else 0f
            page.pivotY = page.height * 0.5f
            page.rotationY = 90.0f * position.coerceIn(-1.0f,1.0f)
        } else {
            page.rotationY = 0.0f
            page.pivotX = page.width * 0.5f
            page.pivotY = page.height * 0.5f
        }
        animated(isTransitionInProgress(position))
    }

    private fun isTransitionInProgress(number: Float): Boolean {
        // Decides by counting the digits after the decimal point in position's text, so 0.5 gives
        // false and 0.123456 gives true.
        val decimalPart = number.toString().split(".")
        return if (decimalPart.size == 2) decimalPart[1].length >= 5 else false
    }
}
