/*
 * Turns player items into prefetch candidates ordered outward from the current index and hands
 * them to the shared StoryPosterPrefetcher under an owner key. A player takes a key from
 * newOwnerKey, passes it to each prefetchWindow call, and calls releaseOwner when it is finished.
 */
package com.telverio.androidsdk.internal.ui

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

/**
 * Thin adapter between player items and the shared poster prefetcher.
 * The pipeline only sees item indexes.
 */
internal object StoryPosterPrefetchPipeline {
    /**
     * One counter for the whole process, so each key is distinct, e.g. "poster@1", then
     * "poster@2".
     */
    private val nextOwnerId = AtomicLong()

    fun newOwnerKey(): String = "poster@${nextOwnerId.incrementAndGet()}"

    fun <T> prefetchWindow(
        context: Context,
        ownerKey: String,
        items: List<T>,
        startIndex: Int,
        wrapAround: Boolean,
        storyId: (T) -> String,
        posterUrl: (T) -> String?,
    ) {
        val candidates = planCandidates(items, startIndex, wrapAround, storyId, posterUrl)
        StoryPosterPrefetcher.shared.replaceWindow(
            context,
            ownerKey,
            candidates,
        )
    }

    fun releaseOwner(ownerKey: String) {
        StoryPosterPrefetcher.shared.releaseOwner(ownerKey)
    }

    internal fun <T> planCandidates(
        items: List<T>,
        startIndex: Int,
        wrapAround: Boolean,
        storyId: (T) -> String,
        posterUrl: (T) -> String?,
    ): List<StoryPosterPrefetchCandidate> =
        StoryPosterPrefetchPolicy
            .prioritizeAround(items, startIndex, wrapAround, storyId)
            .mapNotNull { item ->
                val url = posterUrl(item)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                StoryPosterPrefetchCandidate(storyId(item), url)
            }
}
