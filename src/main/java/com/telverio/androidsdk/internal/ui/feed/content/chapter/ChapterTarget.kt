package com.telverio.androidsdk.internal.ui.feed.content.chapter

internal data class ChapterTarget(
    val index: Int,
    val startPositionMs: Long,
    val endPositionMs: Long
) {
    /**
     * Zero when the end lies before the start, so the tolerance math never sees a negative
     * duration.
     */
    val durationMs: Long = (endPositionMs - startPositionMs).coerceAtLeast(0L)

    // A percentage of the chapter duration, clamped to a fixed range and kept below the duration itself.
    val seekToleranceAfterMs: Long
        get() {
            // Durations of 0 or 1 ms leave no room below the duration, so there is no tolerance.
            if (durationMs <= 1L) return 0L
            // E.g. 4000 ms gives 200, raised to 250; 200 ms gives 10, raised to 250, then capped
            // at 199.
            return (durationMs * SEEK_TOLERANCE_PERCENT / 100L)
                .coerceIn(MIN_SEEK_TOLERANCE_AFTER_MS, MAX_SEEK_TOLERANCE_AFTER_MS)
                .coerceAtMost(durationMs - 1L)
        }

    private companion object {
        private const val SEEK_TOLERANCE_PERCENT = 5L
        private const val MIN_SEEK_TOLERANCE_AFTER_MS = 250L
        private const val MAX_SEEK_TOLERANCE_AFTER_MS = 500L
    }
}
