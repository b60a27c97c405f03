/*
 * Adds a tie-breaker to a wrapped comparator: any nonzero result from it wins, and positions are
 * compared only when it returns zero.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

private class FeedPlayerHandleStateThenByPosition(
    private val comparator: Comparator<FeedValue>,
) : Comparator<FeedValue> {
    override fun compare(a: FeedValue, b: FeedValue): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.position, b.position)
    }
}
