/*
 * Holds the fields of one widget analytics event as a data class, so instances compare by value
 * and can be varied through the generated copy function.
 */
package com.telverio.androidsdk.internal.data.model

/**
 * Only widgetId and widgetAlias can change after construction. Defaults are evaluated at each
 * construction: both Long time fields take System.currentTimeMillis() at that moment,
 * playerStartTime starts at 0, and the two close reasons come from StoryOrChapterExitReason
 * entries.
 */
internal data class WidgetAnalyticsPayload(
    var widgetId: String,
    var widgetAlias: String,
    val widgetVersion: String = "",
    val widgetType: String,
    val widgetPlayerType: String? = null,
    val widgetShape: String? = null,
    val widgetLayout: String? = null,
    val widgetIntegrationType: String = "sdk",
    val widgetStoryCount: Int,
    val widgetClickCount: Int? = null,
    val widgetIsScrollable: Boolean? = null,
    val widgetVideoCoverCount: Int? = null,
    val widgetStaticCoverCount: Int? = null,
    val widgetElementHeight: Int? = null,
    val widgetDataLoadedSource: WidgetDataSource,
    val widgetDataLoadingTime: Long = System.currentTimeMillis(),
    val widgetDurationDisplayed: Long = System.currentTimeMillis(),
    val widgetPlayerCloseReason: String = StoryOrChapterExitReason.AUTO_ADVANCE.reason,
    val widgetCloseReason: String = StoryOrChapterExitReason.CLOSE_BUTTON.reason,
    val widgetErrorMessage: String? = null,
    val widgetErrorCode: Int? = null,
    val playerStartTime: Long = 0L,
    val widgetPageName: String? = null,
    val widgetProductId: String? = null,
)
