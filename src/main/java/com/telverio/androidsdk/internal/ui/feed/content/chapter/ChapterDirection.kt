/*
 * Picks which neighbouring chapter index ChapterTimeline.target steps to.
 */
package com.telverio.androidsdk.internal.ui.feed.content.chapter

internal enum class ChapterDirection {
    PREVIOUS,
    NEXT
}
