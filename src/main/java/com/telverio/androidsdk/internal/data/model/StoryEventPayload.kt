/*
 * Holds one story viewing event as immutable values; every field except id has a default, so
 * callers set only what applies.
 */
package com.telverio.androidsdk.internal.data.model

data class StoryEventPayload(
    val id: String,
    val currentPosition: Int = 0,
    val currentChapter: Int? = null,
    val previousChapter: Int? = null,
    val startViewingTime: Long = 0,
    val startChapterViewingTime: Long = 0,
    val progressStory: Double = 0.0,
    val progressChapter: Double = 0.0,
    val payload: Map<String, Any> = emptyMap()
)
