/*
 * Fits a TextureView to its container in two independent steps. applyCenterCropByResizingView
 * scales the view's layout size up until the video's aspect ratio covers the container, then
 * centers it according to the parent's layout type. applyCropCssOnly then zooms the view's content
 * by a CSS-style scale around a transform origin and shifts it by an object position, using the
 * view's own measured size as the content size. Both Matrix arguments are owned by the caller and
 * are overwritten on each call.
 */
package com.telverio.androidsdk.internal.ui.trigger.cover

import android.graphics.Matrix
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.telverio.androidsdk.internal.ui.trigger.model.CropCss
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Utility object for computing video transforms and layout updates.
 */
internal object VideoTransformUtils {

    /** Apply center-crop by resizing TextureView layout params. */
    fun applyCenterCropByResizingView(
        textureView: TextureView,
        videoWidth: Int,
        videoHeight: Int,
        containerWidth: Int,
        containerHeight: Int
    ) {
        if (videoWidth <= 0 || videoHeight <= 0) return
        if (containerWidth <= 0 || containerHeight <= 0) return

        val vw = videoWidth.toFloat()
        val vh = videoHeight.toFloat()
        val cw = containerWidth.toFloat()
        val ch = containerHeight.toFloat()

        // The larger ratio covers both sides; e.g. 1920x1080 video in a 1080x1080 container gives
        // max(0.5625, 1.0)=1.0, so the view becomes 1920x1080 and overflows left and right.
        val scale = max(cw / vw, ch / vh)
        val targetW = (vw * scale).roundToInt().coerceAtLeast(1)
        val targetH = (vh * scale).roundToInt().coerceAtLeast(1)

        val lp = textureView.layoutParams ?: return

        // Layout params are reassigned only when a value differs, because setting layoutParams
        // requests a new layout.
        when (lp) {
            is FrameLayout.LayoutParams -> {
                if (lp.width != targetW || lp.height != targetH || lp.gravity != Gravity.CENTER) {
                    lp.width = targetW
                    lp.height = targetH
                    lp.gravity = Gravity.CENTER
                    textureView.layoutParams = lp
                }
            }
            is ConstraintLayout.LayoutParams -> {
                // Each dimension, parent constraint and bias is compared on its own so an
                // unchanged layout triggers no reassignment.
                var changed = false

                if (lp.width != targetW) {
                    lp.width = targetW; changed = true
                }
                if (lp.height != targetH) {
                    lp.height = targetH; changed = true
                }

                if (lp.startToStart != ConstraintLayout.LayoutParams.PARENT_ID) {
                    lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID; changed = true
                }
                if (lp.endToEnd != ConstraintLayout.LayoutParams.PARENT_ID) {
                    lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID; changed = true
                }
                if (lp.topToTop != ConstraintLayout.LayoutParams.PARENT_ID) {
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID; changed = true
                }
                if (lp.bottomToBottom != ConstraintLayout.LayoutParams.PARENT_ID) {
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID; changed = true
                }

                if (lp.horizontalBias != 0.5f) {
                    lp.horizontalBias = 0.5f; changed = true
                }
                if (lp.verticalBias != 0.5f) {
                    lp.verticalBias = 0.5f; changed = true
                }

                if (changed) textureView.layoutParams = lp
            }
            else -> {
                // For other parent types only the size is set; no centering is applied.
                if (lp.width != targetW || lp.height != targetH) {
                    lp.width = targetW
                    lp.height = targetH
                    textureView.layoutParams = lp
                }
            }
        }
    }

    /** Apply the CSS `transform: scale(X)` with its transformOrigin and objectPosition as the TextureView matrix. */
    fun applyCropCssOnly(
        textureView: TextureView,
        cropCss: CropCss?,
        outMatrix: Matrix,
        scratchCssMatrix: Matrix
    ) {
        if (!textureView.isAttachedToWindow) return

        val cw = textureView.width
        val ch = textureView.height
        // A view not yet laid out has no size to derive pivots from.
        if (cw <= 0 || ch <= 0) return

        val scale = parseScaleFromCssTransform(cropCss?.transform)
        // Scale 1 clears any earlier transform instead of leaving a stale matrix in place.
        if (scale == 1f) {
            textureView.setTransform(null)
            return
        }

        val vw = cw.toFloat()
        val vh = ch.toFloat()

        // A null from the parser falls back to the center, 0.5 on each axis.
        val (originX, originY) = parseObjectPositionToFractions(
            cropCss?.transformOrigin,
            vw,
            vh
        ) ?: (0.5f to 0.5f)

        val (posX, posY) = parseObjectPositionToFractions(
            cropCss?.objectPosition,
            vw,
            vh
        ) ?: (0.5f to 0.5f)

        val pivotX = vw * originX
        val pivotY = vh * originY

        scratchCssMatrix.reset()
        scratchCssMatrix.postScale(scale, scale, pivotX, pivotY)

        // After scaling by s around pivot p, adding (s-1)p puts the left edge back at 0, and
        // adding -(s-1)(vw-p) puts the right edge back at vw; e.g. vw=1000, s=2, p=500 gives 500
        // and -500.
        val txScaledMax = (scale - 1f) * pivotX
        val txScaledMin = -(scale - 1f) * (vw - pivotX)

        val tyScaledMax = (scale - 1f) * pivotY
        val tyScaledMin = -(scale - 1f) * (vh - pivotY)

        // Position 0 shows the left or top edge, 1 the right or bottom; with the example above
        // posX 0.5 gives 0, leaving the centered zoom as is.
        val cssTx = txScaledMax + (txScaledMin - txScaledMax) * posX
        val cssTy = tyScaledMax + (tyScaledMin - tyScaledMax) * posY

        scratchCssMatrix.postTranslate(cssTx, cssTy)

        // The finished matrix is copied into outMatrix, and that copy is what the view receives.
        outMatrix.set(scratchCssMatrix)
        textureView.setTransform(outMatrix)

    }

}
