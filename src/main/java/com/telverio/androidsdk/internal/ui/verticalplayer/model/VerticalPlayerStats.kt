/*
 * Like, comment and share counts for a story.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

internal data class VerticalPlayerStats(
    val likes: Long,
    val comments: Long,
    val shares: Long,
)
