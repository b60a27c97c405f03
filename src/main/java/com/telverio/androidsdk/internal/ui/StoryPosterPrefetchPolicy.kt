/*
 * Decides which posters to prefetch. prioritizeAround orders items by distance from the current
 * one. selectWindow keeps only non-blank, distinct URLs, capped at three on metered networks and
 * five otherwise.
 */
package com.telverio.androidsdk.internal.ui

internal object StoryPosterPrefetchPolicy {
    private const val METERED_POSTER_LIMIT = 3
    private const val UNMETERED_POSTER_LIMIT = 5

    // Orders items by distance from the start index, alternating forward and backward.
    fun <T> prioritizeAround(
        items: List<T>,
        startIndex: Int,
        wrapAround: Boolean = true,
        identity: (T) -> Any?,
    ): List<T> {
        if (items.isEmpty()) return emptyList()

        // An out-of-range start is clamped rather than rejected, e.g. -2 becomes 0.
        val start = startIndex.coerceIn(items.indices)
        return buildList {
            add(items[start])
            for (offset in 1 until items.size) {
                val forwardIndex = start + offset
                val backwardIndex = start - offset

                // With wrapping, four items starting at 0 give 1 and 3 at offset 1, only 2 at
                // offset 2 (where both directions meet), then 3 and 1 again at offset 3.
                // distinctBy removes the repeats, leaving 0, 1, 3, 2.
                if (wrapAround) {
                    val nextIndex = forwardIndex % items.size
                    add(items[nextIndex])

                    val previousIndex = floorMod(backwardIndex, items.size)
                    if (previousIndex != nextIndex) add(items[previousIndex])
                } else {
                    // Without wrapping, a side simply stops at the list edge, e.g. start 0 in
                    // three items gives 0, 1, 2.
                    if (forwardIndex in items.indices) add(items[forwardIndex])
                    if (backwardIndex in items.indices) add(items[backwardIndex])
                }
            }
        }.distinctBy(identity)
    }

    fun selectWindow(
        candidates: List<StoryPosterPrefetchCandidate>,
        isMetered: Boolean,
    ): List<StoryPosterPrefetchCandidate> {
        val limit = if (isMetered) METERED_POSTER_LIMIT else UNMETERED_POSTER_LIMIT
        return candidates
            .asSequence()
            .filter { it.url.isNotBlank() }
            .distinctBy { it.url }
            .take(limit)
            .toList()
    }

    private fun floorMod(value: Int, divisor: Int): Int =
        ((value % divisor) + divisor) % divisor
}
