/*
 * Keeps eviction callbacks in insertion order, so the first entry is always the oldest. retain
 * moves an owner to the newest position and then evicts from the front until the cap holds.
 * release drops an owner without running its callback.
 */
package com.telverio.androidsdk.internal.ui.feed.content

/**
 * Bounds how many visual frames may be retained, evicting the oldest first.
 */
internal class RetainedVisualFrameBudget<Owner : Any>(
    private val maxRetainedFrames: Int
) {
    private val entries = linkedMapOf<Owner, () -> Unit>()

    init {
        // Zero is allowed. Each retain then evicts the entry just added and runs its callback at
        // once.
        require(maxRetainedFrames >= 0)
    }

    val size: Int get() = entries.size

    fun contains(owner: Owner): Boolean = owner in entries

    fun retain(owner: Owner, onEvict: () -> Unit) {
        // Removing first moves a re-retained owner to the end. With a cap of 2, retaining A, B and
        // then A again gives the order B, A, so retaining C next evicts B.
        entries.remove(owner)
        entries[owner] = onEvict
        while (entries.size > maxRetainedFrames) {
            val oldest = entries.entries.firstOrNull() ?: return
            // The entry is removed before its callback runs.
            entries.remove(oldest.key)
            oldest.value()
        }
    }

    fun release(owner: Owner) {
        entries.remove(owner)
    }

    fun clear() {
        // The callbacks are copied and the map is cleared before any callback runs.
        val callbacks = entries.values.toList()
        entries.clear()
        callbacks.forEach { evict -> evict() }
    }
}
