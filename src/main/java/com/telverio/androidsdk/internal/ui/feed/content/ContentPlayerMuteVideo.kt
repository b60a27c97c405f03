/*
 * Mutes or unmutes the player controller and sets muteForced to the same value.
 */
package com.telverio.androidsdk.internal.ui.feed.content

internal fun ContentPlayer.muteVideo(muted: Boolean) {
    playerController.mute = muted
    playerController.muteForced = muted
}
