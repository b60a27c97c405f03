/*
 * Returns the error state's widget version, or an empty string when the widget or its version is
 * null.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedState

internal suspend fun FeedPlayer.resolvedWidgetVersion(state: FeedState.Error): String =
    viewModel.getWidget(state.widgetId)?.widgetVersion.orEmpty()
