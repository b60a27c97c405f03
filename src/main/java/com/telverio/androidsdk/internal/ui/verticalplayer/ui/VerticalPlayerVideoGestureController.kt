/*
 * Turns touches on the video view into tap and fast-forward callbacks. A press in the rightmost
 * 20% of the width posts a delayed runnable on host, and that runnable starts fast forward after
 * 350 ms. Moving beyond touch slop, lifting or cancelling removes the runnable and ends any fast
 * forward that is running. The owner calls markFastForwardStarted once fast forward begins, so the
 * next lift is not taken as a tap. The owner calls release to drop a pending start.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

internal class VerticalPlayerVideoGestureController(
    private val host: View,
    private val isScrubbing: () -> Boolean,
    private val isFastForwarding: () -> Boolean,
    private val beginFastForward: () -> Unit,
    private val stopFastForward: () -> Unit,
    private val onSingleTap: () -> Unit,
) {
    private val touchSlop = ViewConfiguration.get(host.context).scaledTouchSlop
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var longPressTriggered = false

    private val fastForwardRunnable = Runnable {
        beginFastForward()
    }

    fun handle(view: View, event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                longPressTriggered = false
                // With a view 1000 px wide, only presses at x 800 or more arm fast forward.
                if (touchDownX >= view.width * FAST_FORWARD_TOUCH_AREA_RATIO) {
                    cancelFastForwardStart()
                    host.postDelayed(fastForwardRunnable, FAST_FORWARD_TRIGGER_MS)
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                cancelFastForwardStart()
                // A lift that ends fast forward only stops it and fires no tap.
                if (isFastForwarding()) {
                    stopFastForward()
                    true
                } else {
                    if (!longPressTriggered && !isScrubbing()) {
                        onSingleTap()
                        view.performClick()
                    }
                    true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Crossing the slop on either axis counts as a drag.
                val moved = abs(event.x - touchDownX) > touchSlop || abs(event.y - touchDownY) > touchSlop
                if (moved) {
                    cancelFastForwardStart()
                    if (isFastForwarding()) {
                        stopFastForward()
                    }
                }
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                cancelFastForwardStart()
                // This call is made without checking isFastForwarding, unlike the lift and move
                // cases.
                stopFastForward()
                true
            }

            else -> false
        }
    }

    fun markFastForwardStarted() {
        longPressTriggered = true
    }

    fun release() {
        cancelFastForwardStart()
    }

    private fun cancelFastForwardStart() {
        host.removeCallbacks(fastForwardRunnable)
    }

    private companion object {
        const val FAST_FORWARD_TRIGGER_MS = 350L
        const val FAST_FORWARD_TOUCH_AREA_RATIO = 0.80f
    }
}
