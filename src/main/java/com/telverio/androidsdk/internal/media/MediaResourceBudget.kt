/*
 * Counts idle players kept by sessions, capped at one, with every access under a single lock.
 * `tryAcquireSessionIdlePlayerLease` increments and returns true only below the cap. Each success
 * should be matched by one release.
 */
package com.telverio.androidsdk.internal.media

internal object MediaResourceBudget {
    private const val MAX_RETAINED_SESSION_IDLE_PLAYERS = 1

    private val lock = Any()
    private var retainedSessionIdlePlayers = 0

    fun tryAcquireSessionIdlePlayerLease(): Boolean = synchronized(lock) {
        if (retainedSessionIdlePlayers >= MAX_RETAINED_SESSION_IDLE_PLAYERS) {
            false
        } else {
            retainedSessionIdlePlayers++
            true
        }
    }

    /**
     * Returns false without decrementing when the count is already zero, so extra releases never
     * drive it negative.
     */
    fun releaseSessionIdlePlayerLease(): Boolean = synchronized(lock) {
        if (retainedSessionIdlePlayers == 0) {
            false
        } else {
            retainedSessionIdlePlayers--
            true
        }
    }

    internal fun retainedSessionIdlePlayerCount(): Int = synchronized(lock) {
        retainedSessionIdlePlayers
    }

    internal fun resetForTests() = synchronized(lock) {
        retainedSessionIdlePlayers = 0
    }
}
