/*
 * A story's saved chapter and media position, which FeedPlayer stores per story id.
 */
package com.telverio.androidsdk.internal.ui.feed

internal data class StoryPlaybackState(
  val chapterIndex: Int,
  val positionMs: Long
)
