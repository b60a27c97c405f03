/*
 * Converts chapter spans, given as (start, end) pairs in seconds, into millisecond positions and
 * maps playback positions back to chapter indices. target steps one index in the given direction
 * and builds a ChapterTarget from the start and end helpers, returning null when that index falls
 * outside the list. resolveIndex picks the chapter whose start-inclusive, end-exclusive span holds
 * a position.
 */
package com.telverio.androidsdk.internal.ui.feed.content.chapter

import kotlin.math.roundToLong

internal object ChapterTimeline {
    fun target(
        chapters: List<Pair<Float, Float>>,
        currentIndex: Int,
        direction: ChapterDirection
    ): ChapterTarget? {
        val targetIndex = when (direction) {
            ChapterDirection.PREVIOUS -> currentIndex - 1
            ChapterDirection.NEXT -> currentIndex + 1
        }
        val startPositionMs = startPositionMs(chapters, targetIndex) ?: return null
        val endPositionMs = endPositionMs(chapters, targetIndex) ?: return null
        return ChapterTarget(
            index = targetIndex,
            startPositionMs = startPositionMs,
            endPositionMs = endPositionMs
        )
    }

    /**
     * Rounds to the nearest millisecond and clamps negatives to zero, so 2.5 s gives 2500 ms.
     */
    fun startPositionMs(chapters: List<Pair<Float, Float>>, chapterIndex: Int): Long? =
        chapters.getOrNull(chapterIndex)?.let { (startSeconds, _) ->
            (startSeconds * MILLIS_PER_SECOND).roundToLong().coerceAtLeast(0L)
        }

    fun endPositionMs(chapters: List<Pair<Float, Float>>, chapterIndex: Int): Long? =
        chapters.getOrNull(chapterIndex)?.let { (_, endSeconds) ->
            (endSeconds * MILLIS_PER_SECOND).roundToLong().coerceAtLeast(0L)
        }

    fun resolveIndex(chapters: List<Pair<Float, Float>>, positionMs: Long, fallbackIndex: Int): Int {
        if (chapters.isEmpty()) return fallbackIndex
        // The assertion holds because an empty list has already returned above.
        val lastEndPositionMs = endPositionMs(chapters, chapters.lastIndex)!!
        val resolved = if (positionMs >= lastEndPositionMs) {
            chapters.lastIndex
        } else {
            chapters.indices.indexOfFirst { index ->
                val start = startPositionMs(chapters, index) ?: return@indexOfFirst false
                val end = endPositionMs(chapters, index) ?: return@indexOfFirst false
                positionMs >= start && positionMs < end
            }
        }
        // A position in a gap or before the first start gives -1, so the fallback is used, clamped
        // into range.
        return resolved.takeIf { it in chapters.indices } ?: fallbackIndex.coerceIn(chapters.indices)
    }

    private const val MILLIS_PER_SECOND = 1_000f
}
