package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.content.chapter.ChapterTimeline
import kotlin.Pair

/**
 * Start position for restoring a retained chapter; null when the player was already restored,
 * the index is out of range or it is the first chapter.
 */
object FeedChapterRestorePolicy {
    fun startPositionMs(
        chapters: List<Pair<Float, Float>>,
        retainedChapterIndex: Int,
        alreadyRestoredForPlayer: Boolean
    ): Long? {
        // The restored flag wins, and an empty chapter list always yields null.
        if (alreadyRestoredForPlayer || retainedChapterIndex !in chapters.indices) return null
        // Index 0 yields null, so only later chapters get an explicit start position.
        if (retainedChapterIndex == 0) return null
        return ChapterTimeline.startPositionMs(chapters, retainedChapterIndex)
    }
}
