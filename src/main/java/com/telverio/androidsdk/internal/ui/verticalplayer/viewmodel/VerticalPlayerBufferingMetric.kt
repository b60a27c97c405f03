/*
 * Pairs a vertical player story with a buffering count held as a Long.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

internal data class VerticalPlayerBufferingMetric(
    val story: VerticalPlayerStory,
    val count: Long,
)
