/*
 * Holds mutable display settings for story thumbnails, each with a default: label style, thumbnail
 * size and spacing, loader colors and width, viewed-indicator color, play button and animation.
 * equals and hashCode are overridden so that loaderColors, an IntArray, is compared by content and
 * not by reference. Both methods read the same set of fields, so equal instances always hash
 * alike.
 */
package com.telverio.androidsdk

import android.graphics.Color
import android.graphics.Typeface

/**
 * Every property is a var, so changing one after an instance is used as a hash key changes its
 * hash.
 */
data class BubbleConfiguration(
    var showLabel: Boolean = true,
    var labelFont: Typeface? = Typeface.DEFAULT,
    var labelColor : Int = Color.BLACK,
    var labelFontSize: Float = 12f,
    var thumbViewSpacing: Int? = null,
    var thumbViewSize: Int = 74,
    var loaderColors: IntArray? = null,
    var loaderWidth: Int = 2,
    var storyViewedIndicatorColor: Int = Color.GRAY,
    var showPlayButton: Boolean? = null,
    var playIcon: String? = null,
    var animationType: AnimationType = AnimationType.NONE,
    var reorderedReadStories: Boolean? = null,
    var enableRead: Boolean? = null
) {
    // playIcon and enableRead take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Returns false for null, since null's javaClass is null.
        if (javaClass != other?.javaClass) return false

        other as BubbleConfiguration

        if (showLabel != other.showLabel) return false
        if (labelColor != other.labelColor) return false
        if (labelFontSize != other.labelFontSize) return false
        if (thumbViewSpacing != other.thumbViewSpacing) return false
        if (thumbViewSize != other.thumbViewSize) return false
        if (loaderWidth != other.loaderWidth) return false
        if (storyViewedIndicatorColor != other.storyViewedIndicatorColor) return false
        if (showPlayButton != other.showPlayButton) return false
        if (reorderedReadStories != other.reorderedReadStories) return false
        if (labelFont != other.labelFont) return false
        // Null and non-null arrays are unequal, and two nulls are equal. For example, two
        // separately built intArrayOf(1, 2) arrays match.
        if (loaderColors != null) {
            if (other.loaderColors == null) return false
            if (!loaderColors.contentEquals(other.loaderColors)) return false
        } else if (other.loaderColors != null) return false
        if (animationType != other.animationType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = showLabel.hashCode()
        result = 31 * result + labelColor
        result = 31 * result + labelFontSize.hashCode()
        // A null spacing adds 0.
        result = 31 * result + (thumbViewSpacing ?: 0)
        result = 31 * result + thumbViewSize
        result = 31 * result + loaderWidth
        result = 31 * result + storyViewedIndicatorColor
        result = 31 * result + (showPlayButton?.hashCode() ?: 0)
        result = 31 * result + (reorderedReadStories?.hashCode() ?: 0)
        result = 31 * result + (labelFont?.hashCode() ?: 0)
        // contentHashCode matches the contentEquals check in equals, so equal arrays give equal
        // hashes.
        result = 31 * result + (loaderColors?.contentHashCode() ?: 0)
        result = 31 * result + animationType.hashCode()
        return result
    }
}
