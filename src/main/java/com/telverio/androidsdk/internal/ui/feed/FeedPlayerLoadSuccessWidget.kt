/*
 * Suspends to fetch the widget for a successful state's widgetId from the view model, yielding
 * null when none is returned.
 */
package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.data.model.WidgetEntity
import com.telverio.androidsdk.internal.ui.feed.model.FeedState

internal suspend fun FeedPlayer.loadSuccessWidget(state: FeedState.Success): WidgetEntity? =
    viewModel.getWidget(state.widgetId)
