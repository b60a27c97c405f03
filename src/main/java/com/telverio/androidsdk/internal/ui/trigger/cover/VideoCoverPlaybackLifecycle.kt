package com.telverio.androidsdk.internal.ui.trigger.cover

import androidx.annotation.MainThread

/**
 * Tracks a cover player's lifecycle. A generation counter lets callers recognise callbacks from a preparation
 * cycle that has since been reset or released, so they never act on a now-reused player.
 */
@MainThread
class VideoCoverPlaybackLifecycle {
    enum class ResetAction { NONE, RESET, PAUSE_AND_RESET }

    private enum class PlayerState { IDLE, PREPARING, PLAYING, ERROR, RELEASED }

    private var preparationGeneration: Long = 0
    /**
     * Starts RELEASED. Until onPlayerCreated, beginPreparing leaves the state unchanged, so
     * acceptPrepared always fails.
     */
    private var state: PlayerState = PlayerState.RELEASED

    fun onPlayerCreated() {
        // Every create, prepare, reset and release bumps the generation, invalidating any token
        // handed out earlier.
        preparationGeneration += 1
        state = PlayerState.IDLE
    }

    fun beginPreparing(): Long {
        preparationGeneration += 1
        if (state != PlayerState.RELEASED) state = PlayerState.PREPARING
        return preparationGeneration
    }

    /** True only while preparing and if the callback carries the CURRENT preparation identifier (no reset/release raced). */
    fun acceptPrepared(generation: Long): Boolean =
        state == PlayerState.PREPARING && generation == preparationGeneration

    fun isCurrent(generation: Long): Boolean =
        generation == preparationGeneration &&
            (state == PlayerState.PREPARING || state == PlayerState.PLAYING)

    fun markStarted(generation: Long): Boolean {
        // Only valid from PREPARING, so a second call for the same generation returns false.
        if (!acceptPrepared(generation)) return false
        state = PlayerState.PLAYING
        return true
    }

    fun markError(generation: Long): Boolean {
        // Accepted from any non-released state with the current generation, including PLAYING and
        // IDLE.
        if (state == PlayerState.RELEASED || generation != preparationGeneration) return false
        state = PlayerState.ERROR
        return true
    }

    fun resetForReuse(): ResetAction {
        // The action reflects the state before the reset.
        preparationGeneration += 1
        val action =
            when (state) {
                PlayerState.PLAYING -> ResetAction.PAUSE_AND_RESET
                PlayerState.PREPARING, PlayerState.ERROR -> ResetAction.RESET
                PlayerState.IDLE, PlayerState.RELEASED -> ResetAction.NONE
            }
        // A released lifecycle stays released. Only onPlayerCreated leaves RELEASED.
        if (state != PlayerState.RELEASED) state = PlayerState.IDLE
        return action
    }

    fun release() {
        preparationGeneration += 1
        state = PlayerState.RELEASED
    }
}
