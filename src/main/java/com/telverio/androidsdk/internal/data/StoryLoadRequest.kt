/*
 * Describes one story load: which alias to fetch, the start position, how many stories, extra
 * parameters and an optional product and request context, tagged with how the load started and how
 * it should fetch. Requests are built only through the two factory functions, which copy the
 * parameter map and set the source. snapshot then gives a copy whose context can fall back to a
 * supplied default.
 */
package com.telverio.androidsdk.internal.data

import kotlin.collections.toMap

internal data class StoryLoadRequest private constructor(
    val alias: String,
    val position: Int,
    val maxStories: Int,
    val customParameters: Map<String, String>,
    val productId: String?,
    val requestContext: StoryRequestContext?,
    val source: StoryLoadSource,
    val fetchPolicy: StoryFetchPolicy,
) {
    /**
     * Copies the parameter map again and keeps any context set at creation; defaultContext is used
     * only when requestContext is null.
     */
    fun snapshot(defaultContext: StoryRequestContext?): StoryLoadRequest =
        copy(
            customParameters = customParameters.toMap(),
            requestContext = requestContext ?: defaultContext,
        )

    companion object {
        // Widget sessions always get NETWORK_FIRST, and callers cannot choose another fetch policy
        // here.
        fun widgetSession(
            alias: String,
            position: Int,
            maxStories: Int,
            customParameters: Map<String, String>,
            productId: String? = null,
            requestContext: StoryRequestContext? = null,
        ): StoryLoadRequest = StoryLoadRequest(
            alias = alias,
            position = position,
            maxStories = maxStories,
            customParameters = customParameters.toMap(),
            productId = productId,
            requestContext = requestContext,
            source = StoryLoadSource.WIDGET_SESSION,
            fetchPolicy = StoryFetchPolicy.NETWORK_FIRST,
        )

        // Unlike widgetSession, this lets the caller pick the fetch policy; position defaults to 0
        // and maxStories to -1.
        fun standalone(
            alias: String,
            position: Int = 0,
            maxStories: Int = -1,
            customParameters: Map<String, String>,
            productId: String? = null,
            requestContext: StoryRequestContext? = null,
            fetchPolicy: StoryFetchPolicy = StoryFetchPolicy.NETWORK_FIRST,
        ): StoryLoadRequest = StoryLoadRequest(
            alias = alias,
            position = position,
            maxStories = maxStories,
            customParameters = customParameters.toMap(),
            productId = productId,
            requestContext = requestContext,
            source = StoryLoadSource.STANDALONE,
            fetchPolicy = fetchPolicy,
        )
    }
}
