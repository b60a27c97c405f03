/*
 * Holds the story and index an embedded player reopens at.
 */
package com.telverio.androidsdk.internal.ui.player.session

internal data class EmbeddedResumeTarget(
    val storyId: String,
    val index: Int,
)
