package com.telverio.androidsdk.internal.ui.trigger.model

/**
 * Represents the UI state of the stories trigger view.
 */
sealed interface TriggerState {
    
    /**
     * Loading state, shown when content is being fetched.
     */
    data object Loading : TriggerState
    
    /**
     * Success state, contains the list of stories to display.
     */
    data class Success(
        val widgetId: String,
        val stories: List<TriggerValue>,
        val items: List<TriggerItem> = stories.toTriggerItems(null),
    ) : TriggerState
    
    /**
     * Empty state, shown when no stories are available.
     */
    data object Empty : TriggerState
    
    /**
     * Error state, shown when an error occurs.
     */
    data class Error(
        val widgetId: String,
        val stories: List<TriggerValue>,
        val message: String,
        val code: Int,
        val items: List<TriggerItem> = stories.toTriggerItems(null),
    ) : TriggerState
}
