/*
 * Two story fetch orderings: network first, or local then refresh.
 */
package com.telverio.androidsdk.internal.data

internal enum class StoryFetchPolicy {
    NETWORK_FIRST,
    LOCAL_THEN_REFRESH,
}
