/*
 * Holds one story's trigger data, which toTriggerItems groups by flowId into TriggerItem entries.
 */
package com.telverio.androidsdk.internal.ui.trigger.model

/**
 * Only isRead is declared var, so read state can be updated in place after construction.
 */
data class TriggerValue(
    val id: String,
    val flowId: String? = null,
    val analyticsId: String,
    val label: String,
    val url: String,
    val lastPublishDate: Long,
    val thumbnail: String,
    val coverType: String,
    val chapters: List<ChapterValue>,
    val position: Int,
    var isRead: Boolean,
    val cropCss: CropCss? = null,
    val maxVideosCover: Int,
)
