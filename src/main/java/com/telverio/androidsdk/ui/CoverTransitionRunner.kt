/*
 * Flies a copy of a start image from its start rectangle to a target view's visible rectangle, as
 * an overlay added to a root container. Each animator frame interpolates the overlay's size,
 * position and corner radius. The radius is shared through a float reference that the outline
 * provider reads. OverlayAnimatorListener is given the root, the overlay and the finish callback.
 */
package com.telverio.androidsdk.ui

import android.animation.ValueAnimator
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class CoverTransitionRunner(
        private val startBounds: Rect,
        private val startDrawable: Drawable,
        private val startCornerRadiusPx: Float,
        private val startView: ImageView,
        private val endView: View,
        private val endCornerRadiusPx: Float,
        private val duration: Long,
        private val root: ViewGroup,
        private val onFinish: () -> Unit,
        private val triggerView: BaseTriggerView
) : () -> Unit {
    override fun invoke() {
        val endBounds = Rect()
        // If no part of the target view is visible, the finish callback runs at once and no
        // overlay is ever added.
        if (!endView.getGlobalVisibleRect(endBounds)) {
            onFinish()
            return
        }

        val rootLocation = IntArray(2)
        root.getLocationOnScreen(rootLocation)

        // Subtracting the root's on-screen position gives coordinates relative to the root for the
        // overlay's x and y; an end left of 300 with the root at 20 gives 280.
        val startLeft = startBounds.left - rootLocation[0]
        val startTop = startBounds.top - rootLocation[1]
        val endLeft = endBounds.left - rootLocation[0]
        val endTop = endBounds.top - rootLocation[1]

        // Read by the outline provider, updated on every animation frame
        val cornerRadius = Ref.FloatRef()
        cornerRadius.element = startCornerRadiusPx

        val overlay = ImageView(triggerView.context)
        // A mutated copy keeps overlay changes away from the start view's shared drawable state;
        // with no constant state the same drawable instance is used.
        overlay.setImageDrawable(startDrawable.constantState?.newDrawable()?.mutate() ?: startDrawable)
        overlay.scaleType = startView.scaleType
        overlay.layoutParams =
                ViewGroup.LayoutParams(
                        startBounds.width(),
                        startBounds.height()
                )
        overlay.x = startLeft.toFloat()
        overlay.y = startTop.toFloat()
        overlay.outlineProvider = OverlayOutlineProvider(cornerRadius)
        overlay.clipToOutline = true
        root.addView(overlay)

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        animator.addUpdateListener {
            val progress = it.animatedFraction
            // Linear interpolation: a width going from 100 to 300 is 200 at progress 0.5, and
            // toInt truncates any fraction.
            val width = startBounds.width() + ((endBounds.width() - startBounds.width()) * progress)
            val height = startBounds.height() + ((endBounds.height() - startBounds.height()) * progress)
            val params = overlay.layoutParams
            params.width = width.toInt()
            params.height = height.toInt()
            overlay.layoutParams = params
            overlay.x = startLeft + ((endLeft - startLeft) * progress)
            overlay.y = startTop + ((endTop - startTop) * progress)
            cornerRadius.element = startCornerRadiusPx + ((endCornerRadiusPx - startCornerRadiusPx) * progress)
            overlay.invalidateOutline()
        }
        animator.addListener(OverlayAnimatorListener(root, overlay, onFinish))
        animator.start()
    }
}
