/*
 * Holds vertical player session state as an immutable value whose fields all have defaults, so an
 * empty constructor yields embedded host and embedded-tab presentation.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel

import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.internal.ui.player.session.PlayerSessionKey

/**
 * Every field is a val, so a changed state needs copy; null means no alias, session key, widget
 * story order or pending start request.
 */
internal data class VerticalPlayerSessionState(
    val hostMode: VerticalPlayerHostMode = VerticalPlayerHostMode.EMBEDDED,
    val presentationMode: VerticalPlayerPresentationMode = VerticalPlayerPresentationMode.EMBEDDED_TAB,
    val alias: String? = null,
    val sessionKey: PlayerSessionKey? = null,
    val playerStartTime: Long = 0L,
    val firstReadyDelivered: Boolean = false,
    val widgetStoryOrder: List<String>? = null,
    val pendingStartRequest: VerticalPlayerStartRequest? = null,
)
