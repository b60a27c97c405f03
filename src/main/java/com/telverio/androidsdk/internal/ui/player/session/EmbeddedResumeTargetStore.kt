/*
 * Keeps resume targets per player session key in memory, dropping the least recently used entry
 * once the count passes maxEntries.
 */
package com.telverio.androidsdk.internal.ui.player.session

import java.util.Collections
import java.util.LinkedHashMap

/**
 * Process-local host memory for embedded player reopen targets.
 */
internal class EmbeddedResumeTargetStore(
    maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    init {
        require(maxEntries > 0) { "maxEntries must be greater than zero" }
    }

    /**
     * The map is access ordered, so get also refreshes an entry; each get and put is synchronized.
     * With 16 entries, adding a 17th key evicts the one least recently read or written.
     */
    private val targets = Collections.synchronizedMap(
        object : LinkedHashMap<PlayerSessionKey, EmbeddedResumeTarget>(maxEntries + 1, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<PlayerSessionKey, EmbeddedResumeTarget>?,
            ): Boolean = size > maxEntries
        },
    )

    fun remember(
        sessionKey: PlayerSessionKey,
        storyId: String,
        index: Int,
    ) {
        // Replaces any earlier target stored for the same key.
        targets[sessionKey] = EmbeddedResumeTarget(storyId, index)
    }

    fun get(sessionKey: PlayerSessionKey): EmbeddedResumeTarget? = targets[sessionKey]

    private companion object {
        const val DEFAULT_MAX_ENTRIES = 16
    }
}
