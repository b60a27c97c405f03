/*
 * Pairs a story id with the poster URL to prefetch for it.
 */
package com.telverio.androidsdk.internal.ui

internal data class StoryPosterPrefetchCandidate(
    val storyId: String,
    val url: String,
)
