/*
 * Shows the loader only after the current page has been buffering for delayMs, by posting one
 * delayed runnable that the schedule guard tracks. Any other state resets the controller, which
 * cancels the pending runnable and hides the loader.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.view.View

import androidx.core.view.isVisible

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState

/**
 * Owns only the current page's loading feedback and its transient show delay.
 */
internal class VerticalPlayerPageLoaderController(
    private val host: View,
    private val loader: View,
    private val delayMs: Long
) {
    private val scheduleGuard = VerticalPlayerPageLoaderScheduleGuard()
    private var showRunnable: Runnable? = null

    fun update(state: VerticalPlayerPlaybackState?, isCurrentPage: Boolean) {
        if (!VerticalPlayerPageLoaderPolicy.shouldSchedule(state, isCurrentPage)) {
            reset()
            return
        }

        if (loader.isVisible) return
        // A null token means a show is already pending, so repeated buffering updates do not stack
        // callbacks.
        val scheduleToken = scheduleGuard.schedule() ?: return
        val runnable = Runnable {
            // The token check drops a runnable that runs after reset, because cancel bumps the
            // guard's generation.
            if (scheduleGuard.consume(scheduleToken)) {
                showRunnable = null
                loader.isVisible = true
            }
        }
        showRunnable = runnable
        host.postDelayed(runnable, delayMs)
    }

    fun reset() {
        showRunnable?.let(host::removeCallbacks)
        showRunnable = null
        scheduleGuard.cancel()
        loader.isVisible = false
    }
}
