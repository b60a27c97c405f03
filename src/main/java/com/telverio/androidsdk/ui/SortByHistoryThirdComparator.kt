/*
 * Chains onto a previous triple comparator and uses the third element only to break its ties.
 */
package com.telverio.androidsdk.ui

@Suppress("UNCHECKED_CAST")
internal class SortByHistoryThirdComparator(
        private val previous: Comparator<Triple<*, *, *>>
) : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int {
        val compareSecond = previous.compare(a, b)
        // Equal seconds with thirds 1 and 2 give a negative result, and a null third sorts first.
        return if (compareSecond != 0) {
            compareSecond
        } else {
            compareValues(a.third as Comparable<Any?>?, b.third as Comparable<Any?>?)
        }
    }
}
