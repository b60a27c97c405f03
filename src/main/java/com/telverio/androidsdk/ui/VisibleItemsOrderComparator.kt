/*
 * Sorts pairs ascending by their Int first element and ignores the second element.
 */
package com.telverio.androidsdk.ui

internal class VisibleItemsOrderComparator : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int = compareValues(a.first, b.first)
}
