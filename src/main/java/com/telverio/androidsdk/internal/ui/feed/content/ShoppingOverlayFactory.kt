/*
 * Each call creates a new FrameLayout filling its parent, adds it to the content player and
 * returns it.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

internal class ShoppingOverlayFactory(
    private val context: Context,
    private val contentPlayer: ContentPlayer
) : () -> FrameLayout {
    override fun invoke(): FrameLayout {
        return FrameLayout(context).apply {
            // generateViewId returns an id that does not clash with resource-generated ids.
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Every invocation adds another layout, so repeated calls stack overlays.
            contentPlayer.addView(this)
        }
    }
}
