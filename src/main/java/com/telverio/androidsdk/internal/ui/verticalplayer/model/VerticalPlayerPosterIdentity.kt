/*
 * Ties a poster URL to a story and publish time.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

internal data class VerticalPlayerPosterIdentity(
    val storyId: String,
    val lastPublishDate: Long,
    val posterUrl: String,
)
