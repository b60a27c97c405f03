/*
 * Immutable snapshot the controller publishes: it starts in loading, playbackStates and
 * preparedStoryIds are keyed by story id, and currentIndex indexes stories.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

internal data class VerticalPlayerUiState(
    val isLoading: Boolean = true,
    val widgetId: String = "",
    val stories: List<VerticalPlayerStory> = emptyList(),
    val currentIndex: Int = 0,
    val playbackStates: Map<String, VerticalPlayerPlaybackState> = emptyMap(),
    val preparedStoryIds: Set<String> = emptySet(),
    val errorMessage: String? = null
)
