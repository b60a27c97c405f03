/*
 * Holds the styling options for a linear list of cards and hands each shared value up to
 * CardConfiguration, with the orientation always set to LINEAR.
 */
package com.telverio.androidsdk

import android.graphics.Color
import android.graphics.Typeface

/**
 * Every overridden property is passed by position to CardConfiguration in the same order, so a new
 * or moved parameter must match that constructor. The default cardWidth is a Ratio of 0.5625,
 * which is 9/16.
 */
data class CardListConfiguration(
    override  var cardRadius: Int = 8,
    override var cardElevation: Int = 2,
    override var showPlayButton: Boolean? = null,
    override var labelFont: Typeface = Typeface.DEFAULT,
    override var labelColor: Int = Color.WHITE,
    override var labelFontSize: Float = 12f,
    override var showLabel: Boolean = true,
    override var showOverlay: Boolean = true,
    override var spacing: Int? = null,
    override var borderWidth: Int = 0,
    override var borderColor: Int = Color.TRANSPARENT,
    override var storyViewedBorderColor: Int = Color.TRANSPARENT,
    override var animationType: AnimationType = AnimationType.NONE,
    override var reorderedReadStories: Boolean? = null,
    var cardWidth: CardSize = CardSize(type = CardSizeType.Ratio, value = 0.5625f)
) : CardConfiguration(CardOrientation.LINEAR, cardRadius, cardElevation, showPlayButton, labelFont, labelColor, labelFontSize, showLabel, showOverlay, spacing, borderWidth, borderColor, storyViewedBorderColor, animationType, reorderedReadStories)
