package com.telverio.androidsdk

import android.graphics.Color
import android.graphics.Typeface

/**
 * A configuration object for customizing the appearance and behavior of the card grid.
 *
 * @param numberOfColumns The number of columns.
 * @param cardHeight The height of the card. Can be expressed as:
 *   - **Fixed**: Sets the height in `dp` pixels.
 *   - **Ratio**: Sets the height based on a width-to-height ratio (e.g., `0.6`).
 * @param cardRadius The radius of the card's corners, in `dp`.
 * @param cardElevation The elevation (shadow) of the card, in `dp`.
 * @param showPlayButton Indicates whether the play button is displayed on the card.
 * @param labelFont The font used for the label.
 * @param labelColor The color of the label.
 * @param labelFontSize The font size of the label, in `sp`.
 * @param showLabel Indicates whether the label is shown above the card.
 * @param showOverlay Indicates whether the overlay is shown above the card.
 * @param spacing Space between items, in `dp`.
 * @param borderWidth The width of the border around the card, in `dp`.
 * @param borderColor The color of the border around the card.
 * @param storyViewedBorderColor The border color of the story viewed on the card
 * @param animationType The type of animation used on the card button.
 * @param reorderedReadStories Indicates whether read stories are moved to the end of the list.
 */
data class CardGridConfiguration(
    override var cardRadius: Int = 8,
    override var cardElevation: Int = 2,
    override var showPlayButton: Boolean? = null,
    override var labelFont: Typeface = Typeface.DEFAULT,
    override var labelColor: Int = Color.WHITE,
    override var labelFontSize: Float = 19f,
    override var showLabel: Boolean = true,
    override var showOverlay: Boolean = true,
    override var spacing: Int? = null,
    override var borderWidth: Int = 0,
    override var borderColor: Int = 0,
    override var storyViewedBorderColor: Int = 0,
    override var animationType: AnimationType = AnimationType.NONE,
    override var reorderedReadStories: Boolean? = null,
    var numberOfColumns: Int = 2,
    var cardHeight: CardSize = CardSize(CardSizeType.Ratio, 0.5625f)
) : CardConfiguration(
    CardOrientation.GRID,
    cardRadius,
    cardElevation,
    showPlayButton,
    labelFont,
    labelColor,
    labelFontSize,
    showLabel,
    showOverlay,
    spacing,
    borderWidth,
    borderColor,
    storyViewedBorderColor,
    animationType,
    reorderedReadStories
)
