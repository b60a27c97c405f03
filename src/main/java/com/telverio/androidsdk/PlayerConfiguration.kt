/*
 * Bundles player appearance and behavior settings, each mutable and given a default, so callers
 * override only what they need by named arguments or later assignment.
 */
package com.telverio.androidsdk

import android.graphics.Color
import android.graphics.Typeface
import android.view.View

data class PlayerConfiguration(
    var playerStandaloneAnimationOrigin: PlayerStandaloneAnimationOrigin =
        PlayerStandaloneAnimationOrigin.BOTTOM,
    var playerVerticalAnchor: PlayerVerticalAnchor = PlayerVerticalAnchor.CENTER,
    var playerBackgroundColor: Int = Color.BLACK,
    var playerHorizontalMargins: Int = 0,
    var playerCornerRadius: Int = 0,
    var playerProgressBarDefaultColor: Int = Color.parseColor("#80FFFFFF"),
    var playerProgressBarFillColor: Int = Color.WHITE,
    var playerProgressBarThickness: Int = 2,
    var playerProgressBarRadius: Int = 6,
    var playerInteractionsFont: Typeface? = Typeface.DEFAULT,
    var showFeedStoryCoverAndTitle: Boolean? = null,
    var videoSizing: VerticalPlayerVideoSizing = VerticalPlayerVideoSizing.FIT,
    var playerType: PlayerType? = null,
    var customActionButtons: (
    (videoPlayerActionData: VideoPlayerActionData) -> List<View?>
    )? = null,
)
