package com.telverio.androidsdk.internal.ui.feed

/**
 * Decides when a visual frame may be captured and retained.
 *
 * A frame is only captured for a preserved chapter past the first one, and only after the media
 * has actually rendered its first frame.
 */
internal object FeedRetainedFramePolicy {
  /**
   * With preserveChapter true and a rendered frame, chapter index 0 still returns false.
   */
  fun shouldCapture(
    preserveChapter: Boolean,
    retainedChapterIndex: Int,
    hasRenderedFirstFrame: Boolean,
  ): Boolean = preserveChapter && retainedChapterIndex > 0 && hasRenderedFirstFrame
}
