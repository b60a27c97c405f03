/*
 * Closed set of feed screen states; an exhaustive when covers Loading, Empty, Success and Error.
 */
package com.telverio.androidsdk.internal.ui.feed.model

import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup

internal sealed interface FeedState{
    data object Loading: FeedState
    data class Empty(val widgetId: String):FeedState
    data class Success(
        val widgetId: String,
        val position: Int,
        val stories: List<FeedValue>,
        val resumeGroups: List<FlowContentGroup> = emptyList()
    ): FeedState
    /**
     * Error can still carry stories; they default to empty yet may be null.
     */
    data class Error(val widgetId: String, val stories: List<FeedValue>? = emptyList(),val message:String, val code:Int?):FeedState
}
