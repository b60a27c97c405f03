/*
 * Tracks bound page instances by identity, mapping each to the position it was last bound at.
 * Callers can query pages by position or outside a window.
 */
package com.telverio.androidsdk.internal.ui.feed

import java.util.IdentityHashMap

/** Remembers exactly which adapter-owned page instance was bound at each position. */
internal class FeedBoundPageRegistry<T : Any> {
    /**
     * Identity keys keep distinct but equal pages separate. Rebinding a page replaces its
     * position.
     */
    private val positionsByPage = IdentityHashMap<T, Int>()

    fun bind(page: T, position: Int) {
        positionsByPage[page] = position
    }

    fun positionOf(page: T): Int? = positionsByPage[page]

    fun pagesAt(position: Int): List<T> =
        positionsByPage.filterValues { it == position }.keys.toList()

    /**
     * For center 5 and radius 1, positions 4 to 6 are kept and all others returned. Negative
     * inputs return nothing.
     */
    fun pagesOutside(centerPosition: Int, radius: Int): List<T> {
        if (centerPosition < 0 || radius < 0) return emptyList()
        val low = centerPosition - radius
        val high = centerPosition + radius
        return positionsByPage.filterValues { it < low || it > high }.keys.toList()
    }

    fun allPages(): List<T> = positionsByPage.keys.toList()

    fun remove(page: T) {
        positionsByPage.remove(page)
    }

    fun clear(): List<T> {
        // Snapshot taken before clearing, so callers receive the removed pages.
        val pages = allPages()
        positionsByPage.clear()
        return pages
    }
}
