package com.telverio.androidsdk.internal.ui.trigger.model

/**
 * Represents a chapter's time range.
 *
 * @property start The start time of the chapter.
 * @property end The end time of the chapter.
 */
data class ChapterValue(val start: Float, val end: Float)
