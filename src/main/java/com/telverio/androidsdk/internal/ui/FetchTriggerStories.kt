package com.telverio.androidsdk.internal.ui

import androidx.lifecycle.viewModelScope
import com.telverio.androidsdk.internal.data.Resource
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import kotlinx.coroutines.launch

/**
 * Fetches and parses stories for a given entity/widget alias.
 *
 * Every branch **except** [Resource.Loading] is terminal: [handleState]
 * receives exactly one of [TriggerState.Success], [TriggerState.Error],
 * or [TriggerState.Empty]. A `Resource.Success` with a null `data` field
 * is reported as [TriggerState.Empty] rather than leaving the UI stuck on
 * [TriggerState.Loading].
 *
 * @param handleState callback used to push states to the UI.
 * @param alias entity alias to fetch stories for.
 * @param force if true, bypasses cache and forces fresh fetch.
 */
internal fun JOINStoriesViewModel.fetchTriggerStories(
    handleState: (TriggerState) -> Unit,
    alias: String,
    force: Boolean,
    stableParameters: Map<String, String>,
    coverSize: Pair<Int, Int>,
    productId: String? = null,
    requestContext: StoryRequestContext? = null,
    maxStories: Int,
) {
    viewModelScope.launch {
        // Loading is pushed before the cache wait, so the UI shows it during both maintenance and
        // the fetch.
        handleState(TriggerState.Loading)

        // The repository is queried only after this returns.
        awaitCacheMaintenance()
        val storiesResult =
            repository.fetchStories(
                alias,
                force,
                stableParameters,
                coverSize,
                productId,
                requestContext,
            )

        // Only the Loading branch is non-terminal, and it can send Loading a second time.
        when (storiesResult) {
            is Resource.Success -> {
                // A null payload becomes an empty list, so it ends in TriggerState.Empty instead
                // of leaving the UI on Loading.
                val androidStories = storiesResult.data ?: emptyList()
                val widgetId = resolveWidgetId(alias, androidStories, stableParameters, productId, requestContext)
                val responseWidget = resolveWidget(alias, widgetId, stableParameters, productId, requestContext)
                // A maxStories of -1 means no limit.
                val storiesToSend = androidStories.mapTriggerData().let { stories ->
                    stories.takeIf { maxStories != -1 }?.take(maxStories) ?: stories
                }

                // Emptiness is judged on the uncapped list, so maxStories 0 with fetched stories
                // still gives Success with no cards.
                if (androidStories.isEmpty()) {
                    handleState(TriggerState.Empty)
                } else {
                    // Carry the raw flow items alongside the flat cards.
                    val flowItems = triggerItems(storiesToSend, androidStories, responseWidget, requestContext)
                    // Cards are capped but triggerItems also gets the full list, e.g. 5 fetched
                    // with maxStories 3 sends 3 cards.
                    handleState(TriggerState.Success(widgetId, storiesToSend, flowItems))
                }
            }
            is Resource.Error -> {
                // An error can still carry partial stories; surface them as an
                // Error state but keep the stories so the renderer can show what
                // it has instead of collapsing to a blank trigger.
                val androidStories = storiesResult.data ?: emptyList()
                val widgetId = resolveWidgetId(alias, androidStories, stableParameters, productId, requestContext)
                val responseWidget = resolveWidget(alias, widgetId, stableParameters, productId, requestContext)
                // A maxStories of -1 means no limit.
                val storiesToSend = androidStories.mapTriggerData().let { stories ->
                    stories.takeIf { maxStories != -1 }?.take(maxStories) ?: stories
                }
                val message = storiesResult.message ?: ""
                // A missing error code is reported as -1.
                val code = storiesResult.code ?: -1
                val flowItems = triggerItems(storiesToSend, androidStories, responseWidget, requestContext)
                handleState(
                    TriggerState.Error(
                        widgetId,
                        storiesToSend,
                        message,
                        code,
                        flowItems,
                    ),
                )
            }
            is Resource.Loading -> handleState(TriggerState.Loading)
        }
    }
}
