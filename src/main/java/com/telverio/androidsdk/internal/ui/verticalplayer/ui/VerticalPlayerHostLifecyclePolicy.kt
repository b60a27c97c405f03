/*
 * Answers three host questions: whether the player is presenting (attached and at least STARTED),
 * which lifecycle owner to use (the view tree's, else the fallback), and whether a requested
 * session key replaces an active one.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.telverio.androidsdk.internal.ui.player.session.PlayerSessionKey

internal object VerticalPlayerHostLifecyclePolicy {
    fun isPresenting(isAttached: Boolean, lifecycleState: Lifecycle.State?): Boolean {
        return isAttached && lifecycleState?.isAtLeast(Lifecycle.State.STARTED) == true
    }

    fun resolvePresentationOwner(
        viewTreeOwner: LifecycleOwner?,
        fallbackOwner: LifecycleOwner?
    ): LifecycleOwner? {
        return viewTreeOwner ?: fallbackOwner
    }

    fun hasSessionChanged(
        activeSessionKey: PlayerSessionKey?,
        requestedSessionKey: PlayerSessionKey
    ): Boolean {
        // A null active key never counts as a change, so the first session request returns false.
        return activeSessionKey != null && activeSessionKey != requestedSessionKey
    }
}
