/*
 * Keeps a bounded in-memory cache of story lists keyed by request key, and drops the least
 * recently used key once more than maxEntries are held. Every access goes through a synchronized
 * map, so single calls may come from several threads. A get also counts as a use and refreshes
 * that key.
 */
package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.model.StoryEntity
import java.util.Collections
import java.util.LinkedHashMap

internal class StorySessionSnapshotStore(maxEntries: Int = DEFAULT_MAX_ENTRIES) {
    /**
     * A maxEntries of zero or less throws IllegalArgumentException at construction.
     */
    init {
        require(maxEntries > 0) { "maxEntries must be greater than zero" }
    }

    // Access-ordered map that evicts the least recently used entry once it exceeds maxEntries.
    private val snapshots = Collections.synchronizedMap(
        object : LinkedHashMap<String, List<StoryEntity>>(maxEntries + 1, 0.75f, true) {
            // This runs after each insert; with the default of 8, adding a ninth key drops the one
            // touched longest ago.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<StoryEntity>>?): Boolean =
                size > maxEntries
        },
    )

    fun get(requestKey: String): List<StoryEntity>? = snapshots[requestKey]

    fun put(requestKey: String, stories: List<StoryEntity>) {
        // Replacing an existing key leaves the size unchanged, so nothing is evicted.
        snapshots[requestKey] = stories
    }

    fun remove(requestKey: String) {
        snapshots.remove(requestKey)
    }

    fun clear() {
        snapshots.clear()
    }

    private companion object {
        const val DEFAULT_MAX_ENTRIES = 8
    }
}
