/*
 * In the controller, WIDGET enables story ordering, start-story lookup and resume groups.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

internal enum class VerticalPlayerFetchMode {
    WIDGET,
    STANDALONE,
}
