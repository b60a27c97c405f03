/*
 * Bundles what identifies one opening of the vertical player: session key, start index, start
 * story id and publish date, host mode and presentation mode.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.internal.ui.player.session.PlayerSessionKey

/**
 * Data class equality compares all six fields, so openings differing in any one are unequal.
 */
internal data class VerticalPlayerOpeningKey(
    val sessionKey: PlayerSessionKey,
    val startIndex: Int,
    val startStoryId: String?,
    val startStoryLastPublishDate: Long?,
    val hostMode: VerticalPlayerHostMode,
    val presentationMode: VerticalPlayerPresentationMode,
)
