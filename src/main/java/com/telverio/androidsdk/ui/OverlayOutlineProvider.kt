package com.telverio.androidsdk.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.jvm.internal.Ref

/**
 * Rounded-rect outline over the whole view. The radius is read from [radius] on every outline
 * pass, so CoverTransitionRunner only updates the shared value and invalidates the outline.
 */
internal class OverlayOutlineProvider(private val radius: Ref.FloatRef) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius.element)
    }
}
