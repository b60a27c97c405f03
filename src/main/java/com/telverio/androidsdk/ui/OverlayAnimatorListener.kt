package com.telverio.androidsdk.ui

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

/**
 * Removes the transition overlay from [root] when its animator ends or is cancelled, then calls
 * [onFinish]. A cancel is followed by an end, so onFinish is guarded to run once.
 */
internal class OverlayAnimatorListener(
    private val root: ViewGroup,
    private val overlay: View,
    private val onFinish: () -> Unit
) : Animator.AnimatorListener {
    private var finished = false

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) = finish()

    override fun onAnimationCancel(animation: Animator) = finish()

    override fun onAnimationRepeat(animation: Animator) {}

    private fun finish() {
        if (finished) return
        finished = true
        root.removeView(overlay)
        onFinish()
    }
}
