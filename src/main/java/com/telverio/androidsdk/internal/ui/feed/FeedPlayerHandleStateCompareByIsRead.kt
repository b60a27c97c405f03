/*
 * Orders feed values by isRead using compareValues, so for Boolean values false sorts before true.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

private class FeedPlayerHandleStateCompareByIsRead : Comparator<FeedValue> {
    override fun compare(a: FeedValue, b: FeedValue): Int = compareValues(a.isRead, b.isRead)
}
