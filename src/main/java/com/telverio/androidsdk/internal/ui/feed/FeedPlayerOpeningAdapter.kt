/*
 * Passes each feed value to FeedPlayer.claimOpeningPlayer, exposing it as a plain function that
 * returns an ExoPlayer or null.
 */
package com.telverio.androidsdk.internal.ui.feed

import androidx.media3.exoplayer.ExoPlayer

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue

internal class FeedPlayerOpeningAdapter(
    private val feedPlayer: FeedPlayer,
) : (FeedValue) -> ExoPlayer? {
    override fun invoke(value: FeedValue): ExoPlayer? = feedPlayer.claimOpeningPlayer(value)
}
