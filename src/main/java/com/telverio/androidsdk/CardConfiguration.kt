package com.telverio.androidsdk

import android.graphics.Color
import android.graphics.Typeface

/**
 * Groups mutable card display settings with defaults: orientation, corner radius, elevation, play
 * button, label and overlay styling, spacing, borders, viewed-border color and animation. The
 * class is open, and every property except orientation is open, so subclasses can override them.
 */
open class CardConfiguration(
    var orientation: CardOrientation = CardOrientation.GRID,
    open var cardRadius: Int = 10,
    open var cardElevation: Int = 8,
    open var showPlayButton: Boolean? = null,
    open var labelFont: Typeface = Typeface.DEFAULT,
    open var labelColor: Int = Color.WHITE,
    open var labelFontSize: Float = -1f,
    open var showLabel: Boolean = true,
    open var showOverlay: Boolean = true,
    open var spacing: Int? = null,
    open var borderWidth: Int = 0,
    open var borderColor: Int = Color.TRANSPARENT,
    open var storyViewedBorderColor: Int = Color.TRANSPARENT,
    open var animationType: AnimationType = AnimationType.NONE,
    open var reorderedReadStories: Boolean? = null
)
