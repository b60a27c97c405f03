/*
 * Holds per-story analytics fields; ctaUrl defaults to an empty string when omitted.
 */
package com.telverio.androidsdk.internal.ui.feed.model

data class FeedAnalyticsValue(
    val id: String,
    val chapterCount: Int,
    val interactionCount: Int,
    val title: String,
    val chapterIndex: Int,
    val ctaUrl: String = ""
)
