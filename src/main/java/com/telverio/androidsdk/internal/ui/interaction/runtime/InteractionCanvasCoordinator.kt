/*
 * Places interaction views on a ConstraintLayout canvas, positions them from design dp offsets,
 * and shows or hides them according to playback position. Two lists hold the state:
 * interactionViews, whose visibility and analytics follow updateVisibility, and cleanupViews,
 * which lists every view that clear detaches. A view should be added or registered, which attaches
 * it to the canvas, before applyInteractionPosition constrains it by its id.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import kotlin.math.roundToInt

internal class InteractionCanvasCoordinator(
    private val canvas: ConstraintLayout,
    private val canvasWidthPx: Int,
    private val canvasHeightPx: Int,
    private val density: Float,
) {
    private val constraintSet = ConstraintSet()
    private val interactionViews = mutableListOf<InteractionView>()
    private val cleanupViews = mutableListOf<View>()

    fun endExposures() {
        interactionViews.forEach { it.setAnalyticsActive(false) }
    }

    fun clear() {
        endExposures()
        // Views are removed from whatever parent they have, so views queued by trackForCleanup
        // outside the canvas are detached too.
        cleanupViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        cleanupViews.clear()
        interactionViews.clear()
    }

    /**
     * The list check stops a view being toggled twice per update.
     */
    fun addInteractionView(view: InteractionView) {
        ensureConstraintLayoutParams(view)
        attachToCanvas(view)
        registerCleanupView(view)
        // registerCleanupView has already put the view in cleanupViews. Only views added here join
        // interactionViews and are driven by updateVisibility.
        if (view !in interactionViews) {
            interactionViews += view
        }
    }

    fun registerCleanupView(view: View) {
        ensureConstraintLayoutParams(view)
        attachToCanvas(view)
        if (view !in cleanupViews) {
            cleanupViews += view
        }
    }

    /**
     * Unlike registerCleanupView, this does not attach the view or change its layout params; the
     * view is only queued for removal on clear.
     */
    fun trackForCleanup(view: View) {
        if (view !in cleanupViews) {
            cleanupViews += view
        }
    }

    fun applyInteractionPosition(view: View, leftDp: Float?, topDp: Float?) {
        // Cloning copies the current constraints of every canvas child first, so applyTo keeps the
        // placement of the other views.
        constraintSet.clone(canvas)
        constraintSet.clear(view.id, ConstraintSet.START)
        constraintSet.clear(view.id, ConstraintSet.TOP)
        constraintSet.connect(
            view.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            designWidthDpToCanvasPx(leftDp),
        )
        constraintSet.connect(
            view.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            designHeightDpToCanvasPx(topDp),
        )
        constraintSet.applyTo(canvas)
    }

    fun updateVisibility(state: InteractionVisibilityState) {
        interactionViews.forEach { interactionView ->
            val (start, end) = interactionView.timing
            val isVisible =
                InteractionVisibilityDecider.shouldShow(
                    state.positionMs,
                    start,
                    end,
                    state.areInteractionsEnabled,
                )
            // GONE rather than INVISIBLE, so a hidden view takes no space. Analytics are switched
            // in step with visibility.
            interactionView.visibility = if (isVisible) View.VISIBLE else View.GONE
            interactionView.setAnalyticsActive(isVisible)
        }
    }

    /**
     * A null value counts as 0. With density 2.625, 12 dp gives 31.5, which rounds to 32 px.
     * Neither conversion uses the canvas size.
     */
    fun designWidthDpToCanvasPx(value: Float?): Int = ((value ?: 0f) * density).roundToInt()

    fun designHeightDpToCanvasPx(value: Float?): Int = ((value ?: 0f) * density).roundToInt()

    fun canvasWidthPx(): Int = canvasWidthPx

    fun canvasHeightPx(): Int = canvasHeightPx

    private fun ensureConstraintLayoutParams(view: View) {
        if (view.layoutParams is ConstraintLayout.LayoutParams) return
        val existing = view.layoutParams
        // Only width and height carry over from earlier params; if there were none, both become
        // WRAP_CONTENT.
        view.layoutParams =
            ConstraintLayout.LayoutParams(
                existing?.width ?: ConstraintLayout.LayoutParams.WRAP_CONTENT,
                existing?.height ?: ConstraintLayout.LayoutParams.WRAP_CONTENT,
            )
    }

    private fun attachToCanvas(view: View) {
        if (view.parent === canvas) return
        (view.parent as? ViewGroup)?.removeView(view)
        canvas.addView(view)
    }
}
