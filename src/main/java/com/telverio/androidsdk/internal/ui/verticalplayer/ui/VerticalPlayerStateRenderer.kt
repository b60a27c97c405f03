/*
 * Collects the coordinator's UI state in the lifecycle owner's coroutine scope and posts each
 * state to the view's queue for rendering. A session counter lets stop or a restart drop renders
 * that were posted but have not run yet.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerUiState
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class VerticalPlayerStateRenderer(
    private val postTarget: View,
    private val onRender: (
        VerticalPlayerUiState,
        VerticalPlayerCoordinator,
        VerticalPlayerPagerAdapter,
    ) -> Unit,
) {

    private var job: Job? = null
    private var session = 0

    val isRunning: Boolean
        get() = job?.isActive == true

    fun start(
        lifecycleOwner: LifecycleOwner,
        controller: VerticalPlayerCoordinator,
        adapter: VerticalPlayerPagerAdapter,
    ) {
        stop()
        val renderSession = ++session
        job = lifecycleOwner.lifecycleScope.launch {
            controller.uiState.collectLatest { state ->
                postTarget.post {
                    // Cancelling the job cannot remove posts already queued, so a post made before
                    // stop or a later start sees a newer session and does nothing.
                    if (renderSession == session) {
                        onRender(state, controller, adapter)
                    }
                }
            }
        }
    }

    fun stop() {
        session++
        job?.cancel()
        job = null
    }
}
