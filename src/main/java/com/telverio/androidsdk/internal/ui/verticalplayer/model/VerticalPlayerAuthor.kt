/*
 * Identifies an author and whether the viewer follows them.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

internal data class VerticalPlayerAuthor(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val isFollowed: Boolean,
)
