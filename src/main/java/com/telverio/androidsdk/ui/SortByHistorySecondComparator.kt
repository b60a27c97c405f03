/*
 * Orders triples by their second element through compareValues, so null comes before any value;
 * the elements must be mutually Comparable.
 */
package com.telverio.androidsdk.ui

@Suppress("UNCHECKED_CAST")
internal class SortByHistorySecondComparator : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int {
        return compareValues(a.second as Comparable<Any?>?, b.second as Comparable<Any?>?)
    }
}
