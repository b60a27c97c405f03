/*
 * Loads stories for one request through the view model's repository and reports feed state through
 * a callback. It first reports Loading and waits for the view model's cache maintenance. It then
 * picks a repository call based on the request's source and fetch policy. Every result goes to the
 * view model's handleFeedResult along with the same request.
 */
package com.telverio.androidsdk.internal.ui

import com.telverio.androidsdk.internal.data.StoryFetchPolicy
import com.telverio.androidsdk.internal.data.StoryLoadRequest
import com.telverio.androidsdk.internal.data.StoryLoadSource
import com.telverio.androidsdk.internal.ui.feed.model.FeedState

internal class FetchStoriesAction(
    private val viewModel: JOINStoriesViewModel,
    private val stableRequest: StoryLoadRequest,
    private val handleState: (FeedState) -> Unit
) {
    suspend fun run() {
        handleState(FeedState.Loading)
        // This is suspended before the repository is read, so no fetch starts until this call
        // returns.
        viewModel.awaitCacheMaintenance()
        val repository = viewModel.repository
        val result = when {
            // Local data first, then refreshed data: every emitted result is handled as it arrives.
            stableRequest.source == StoryLoadSource.STANDALONE &&
                stableRequest.fetchPolicy == StoryFetchPolicy.LOCAL_THEN_REFRESH -> {
                repository.fetchStandaloneStories(
                    alias = stableRequest.alias,
                    customParameters = stableRequest.customParameters,
                    productId = stableRequest.productId,
                    policy = stableRequest.fetchPolicy,
                    requestContext = stableRequest.requestContext,
                    onUpdate = { result -> viewModel.handleFeedResult(stableRequest, result, handleState) }
                )
                // This exits here because onUpdate has already passed each result to the handler,
                // and the final handleFeedResult call only serves the single-result branches.
                return
            }

            // Widget sessions always use fetchStories with force set to true and never pass the
            // request's fetch policy.
            stableRequest.source == StoryLoadSource.WIDGET_SESSION ->
                repository.fetchStories(
                    alias = stableRequest.alias,
                    force = true,
                    customParameters = stableRequest.customParameters,
                    productId = stableRequest.productId,
                    requestContext = stableRequest.requestContext
                )

            else ->
                repository.fetchStandaloneStories(
                    alias = stableRequest.alias,
                    customParameters = stableRequest.customParameters,
                    productId = stableRequest.productId,
                    policy = stableRequest.fetchPolicy,
                    requestContext = stableRequest.requestContext
                )
        }
        viewModel.handleFeedResult(stableRequest, result, handleState)
    }
}
