/*
 * Holds one story-player analytics event as a data class, so instances compare by value.
 */
package com.telverio.androidsdk

/**
 * Unless passed, eventCategory is "story" and eventType is StoryError; eventType is the only
 * property that can be reassigned.
 */
data class JOINAnalyticsPlayer(
    val storyPageCount: Int,
    val eventOwner: String,
    val storyId: String,
    val date: Long,
    val eventCategory: String = "story",
    val cpIndex: Int,
    val cpTitle: String,
    var eventType: JOINStoriesPlayerEventType? = JOINStoriesPlayerEventType.StoryError,
    val eventTypeName: String,
    val ctaUrl: String,
)
