/*
 * Styles a preview container as a rounded 16dp card with a raised shadow.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import com.telverio.androidsdk.internal.ui.getDp

internal fun FrameLayout.applyVerticalPlayerPreviewShadow() {
    val radius = getDp(16f)
    background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        // Almost transparent fill behind the rounded preview.
        setColor(Color.argb(2, 255, 255, 255))
    }
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The outline uses the view's current size and the same radius, so the clipping and
            // the shadow follow the rounded background.
            outline.setRoundRect(0, 0, view.width, view.height, radius)
            outline.alpha = 1f
        }
    }
    clipToOutline = true
    elevation = getDp(12f)
    translationZ = getDp(4f)
    // Shadow colours can be set only from API 28; older versions keep the default shadow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        outlineAmbientShadowColor = 0x40000000
        outlineSpotShadowColor = 0x52000000
    }
    // Invalidating after layout rebuilds the outline once the view has its real size.
    post { invalidateOutline() }
}
