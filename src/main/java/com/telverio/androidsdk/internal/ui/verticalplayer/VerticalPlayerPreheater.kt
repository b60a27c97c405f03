/*
 * Warms a story feed before the vertical player needs it, then starts loading the posters of the
 * returned stories. prefetch turns the request into a canonical key and reserves that key in a
 * shared in-flight set. It then asks the view model to fetch stories, and complete releases the
 * key when the fetch reaches a terminal state. All key bookkeeping is done under one lock, so
 * concurrent callers cannot start the same fetch twice. Successful keys are remembered for an
 * hour, up to 32 of them.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer

import android.content.Context
import android.os.SystemClock
import com.telverio.androidsdk.internal.data.StoryLoadRequest
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.StoryPosterPrefetchPipeline
import com.telverio.androidsdk.internal.ui.feed.model.FeedState
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.resolveStoryPosterUrl

internal object VerticalPlayerPreheater {
    /**
     * One hour in milliseconds; a key that succeeded within this window is not fetched again.
     */
    private const val SUCCESS_TTL_MS = 60 * 60 * 1000L
    /**
     * When more successful keys than this are remembered, the earliest inserted keys are dropped.
     */
    private const val MAX_TRACKED_REQUESTS = 32

    private val lock = Any()
    private val inFlight = linkedSetOf<String>()
    /**
     * Insertion-ordered, so its first key is the earliest inserted one that is still tracked.
     */
    private val completedAtMs = linkedMapOf<String, Long>()

    fun prefetch(
        context: Context,
        viewModel: JOINStoriesViewModel,
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
    ) {
        val key = buildRequestKey(alias, customParameters, productId)
        // Returns early when the same request is already running or succeeded recently.
        if (!markInFlight(key, SystemClock.elapsedRealtime())) {
            return
        }

        viewModel.fetchStories(
            request = StoryLoadRequest.standalone(
                alias = alias,
                customParameters = customParameters,
                productId = productId,
            ),
            handleState = { state ->
                when (state) {
                    // Loading leaves the key in flight; only Empty, Success or Error release it.
                    FeedState.Loading -> Unit
                    is FeedState.Empty -> complete(context, key, emptyList(), successfulFetch = true)
                    is FeedState.Success -> complete(context, key, state.stories, successfulFetch = true)
                    is FeedState.Error -> complete(
                        context = context,
                        key = key,
                        stories = state.stories.orEmpty(),
                        successfulFetch = false,
                    )
                }
            },
        )
    }

    private fun complete(
        context: Context,
        key: String,
        stories: List<FeedValue>,
        successfulFetch: Boolean,
    ) {
        // The lock covers only the bookkeeping; poster prefetching runs outside it.
        synchronized(lock) {
            inFlight.remove(key)
            if (successfulFetch) {
                completedAtMs[key] = SystemClock.elapsedRealtime()
                trimCompletedRequests()
            }
        }

        if (stories.isEmpty()) {
            return
        }

        StoryPosterPrefetchPipeline.prefetchWindow(
            context = context,
            ownerKey = prefetchOwner(key),
            items = stories,
            startIndex = 0,
            wrapAround = false,
            storyId = FeedValue::id,
            posterUrl = { story -> resolveStoryPosterUrl(story.poster, story.lastPublishDate) },
        )
    }

    // Skips requests already running or completed successfully within the TTL.
    private fun markInFlight(key: String, nowMs: Long): Boolean = synchronized(lock) {
        if (key in inFlight) {
            return@synchronized false
        }

        val completedAt = completedAtMs[key]
        // Example: completed at 5,000 and now 3,604,999 gives a difference under 3,600,000, so the
        // call is skipped; one millisecond later a refetch is allowed.
        if (completedAt != null && nowMs - completedAt < SUCCESS_TTL_MS) {
            return@synchronized false
        }

        // Always true here, because the key was checked as absent above.
        inFlight.add(key)
    }

    private fun trimCompletedRequests() {
        while (completedAtMs.size > MAX_TRACKED_REQUESTS) {
            val oldestKey = completedAtMs.keys.first()
            completedAtMs.remove(oldestKey)
            // Evicting a key also frees the poster prefetch work registered under its owner name.
            StoryPosterPrefetchPipeline.releaseOwner(prefetchOwner(oldestKey))
        }
    }

    private fun buildRequestKey(
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
    ): String = buildString {
        append(alias)
        append('|')
        append(productId.orEmpty())
        // Sorting makes the key independent of map order, e.g. alias "a", no productId and {b=2,
        // a=1} give "a||a=1|b=2".
        customParameters.toSortedMap().forEach { (key, value) ->
            append('|')
            append(key)
            append('=')
            append(value)
        }
    }

    private fun prefetchOwner(key: String): String = "vertical-preheater:$key"
}
