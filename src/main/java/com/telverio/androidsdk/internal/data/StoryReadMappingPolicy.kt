/*
 * Names two choices for how read state is set when stories are mapped.
 */
package com.telverio.androidsdk.internal.data

internal enum class StoryReadMappingPolicy {
    DERIVE_FROM_VIEWED_TAGS,
    INITIALIZE_UNREAD,
}
