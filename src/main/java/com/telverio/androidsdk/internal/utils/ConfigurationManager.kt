/*
 * Merges widget settings from a WidgetEntity into the SDK's bubble, card and player configuration
 * objects. The bubble path builds a new object with copy, while the card and player paths write
 * resolved values into the object passed in and return that same object, so anyone holding it sees
 * the change. Each field goes through a small resolver: most keep a non-null manual value and fall
 * back to the API value, but label visibility and border radius let a non-null API value win.
 * Player type and border colors are first converted from API formats into PlayerType and packed
 * ARGB ints. The object keeps no state, so calls can come in any order.
 */
package com.telverio.androidsdk.internal.utils

import android.graphics.Color
import com.telverio.androidsdk.BubbleConfiguration
import com.telverio.androidsdk.CardConfiguration
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.PlayerType
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import java.util.Locale

object ConfigurationManager {

    /**
     * Applies API configuration to BubbleConfiguration.
     * Returns a new BubbleConfiguration with API values applied when manual values are null.
     */
    internal fun applyApiToBubbleConfiguration(bubbleConfig: BubbleConfiguration, widgetEntity: WidgetEntity): BubbleConfiguration {
        // Resolve values from API
        val resolvedShowPlayButton = resolveShowPlayButton(bubbleConfig.showPlayButton, widgetEntity.showPlayButton)
        val resolvedSpacing = resolveSpacing(bubbleConfig.thumbViewSpacing, widgetEntity.spacing)
        // Border colors are converted even when a manual loaderColors value exists; the converted
        // array is then simply dropped by resolveLoaderColors.
        val resolvedLoaderColors = resolveLoaderColors(bubbleConfig.loaderColors, convertBorderColorsToIntArray(widgetEntity.borderColors))
        val resolvedReorderedReadStories = resolveReorderedReadStories(bubbleConfig.reorderedReadStories, widgetEntity.reorderedReadStories)

        // copy leaves the caller's bubbleConfig untouched; only the returned instance carries the
        // resolved values.
        return bubbleConfig.copy(
            showLabel = resolveShowLabels(bubbleConfig.showLabel, widgetEntity.showLabels),
            thumbViewSpacing = resolvedSpacing,
            loaderColors = resolvedLoaderColors,
            reorderedReadStories = resolvedReorderedReadStories,
            showPlayButton = resolvedShowPlayButton,
            playIcon = resolvePlayIcon(bubbleConfig.playIcon, widgetEntity.playIcon),
            enableRead = resolveEnableRead(bubbleConfig.enableRead, widgetEntity.enableRead)
        )
    }

    /**
     * Applies API configuration to CardConfiguration.
     * Updates the given CardConfiguration in place and returns it.
     */
    internal fun applyApiToCardConfiguration(cardConfig: CardConfiguration, widgetEntity: WidgetEntity): CardConfiguration {
        // These assignments mutate the caller's CardConfiguration directly; a second call with
        // another WidgetEntity sees the values already written by the first.
        cardConfig.showPlayButton = resolveShowPlayButton(cardConfig.showPlayButton, widgetEntity.showPlayButton)
        cardConfig.showLabel = resolveShowLabels(cardConfig.showLabel, widgetEntity.showLabels)
        cardConfig.spacing = resolveSpacing(cardConfig.spacing, widgetEntity.spacing)
        cardConfig.reorderedReadStories = resolveReorderedReadStories(cardConfig.reorderedReadStories, widgetEntity.reorderedReadStories)
        // Unlike spacing, the API radius overrides the manual one: manual 8 and API 16 give 16.
        cardConfig.cardRadius = resolveBorderRadius(cardConfig.cardRadius, widgetEntity.borderRadius)

        return cardConfig
    }

    /**
     * Applies API configuration to PlayerConfiguration.
     * Updates the given PlayerConfiguration in place and returns it.
     */
    internal fun applyApiToPlayerConfiguration(playerConfig: PlayerConfiguration, widgetEntity: WidgetEntity): PlayerConfiguration {
        playerConfig.showFeedStoryCoverAndTitle = resolveShowFeedStoryCoverAndTitle(playerConfig.showFeedStoryCoverAndTitle, widgetEntity.showFeedStoryCoverAndTitle)
        playerConfig.playerCornerRadius = resolveBorderRadius(playerConfig.playerCornerRadius, widgetEntity.playerBorderRadius)
        // Resolves to a non-null type, so after this call playerType is always set, defaulting to
        // STORY when neither source gives a recognized value.
        playerConfig.playerType = resolvePlayerType(playerConfig.playerType, widgetEntity.playerType)

        return playerConfig
    }

    private fun resolveShowPlayButton(manualValue: Boolean?, apiValue: Boolean?): Boolean? {
        // Manual wins when non-null; if both are null the field stays null and the consumer's own
        // default applies.
        return manualValue ?: apiValue
    }

    private fun resolveShowFeedStoryCoverAndTitle(manualValue: Boolean?, apiValue: Boolean?): Boolean? {
        return manualValue ?: apiValue
    }

    private fun resolveSpacing(manualValue: Int?, apiValue: Int?): Int? {
        return manualValue ?: apiValue
    }

    private fun resolveReorderedReadStories(manualValue: Boolean?, apiValue: Boolean?): Boolean? {
        return manualValue ?: apiValue
    }

    /**
     * Precedence is reversed here: manual true with API false gives false, and the manual value is
     * used only when the API sends null.
     */
    private fun resolveShowLabels(manualValue: Boolean, apiValue: Boolean?): Boolean {
        return apiValue ?: manualValue
    }

    private fun resolveBorderRadius(manualValue: Int, apiValue: Int?): Int {
        return apiValue ?: manualValue
    }

    private fun resolveEnableRead(manualValue: Boolean?, apiValue: Boolean?): Boolean? {
        return manualValue ?: apiValue
    }

    /**
     * Example: null code value and API "Vertical" give VERTICAL; null code value and API "grid"
     * give STORY.
     */
    private fun resolvePlayerType(codeValue: PlayerType?, apiValue: String?): PlayerType {
        return codeValue ?: apiValue.toPlayerType() ?: PlayerType.STORY
    }

    private fun String?.toPlayerType(): PlayerType? {
        return when {
            this == null -> null
            // Normalizing strips case, whitespace and punctuation, so " Vertical " and "VER-TICAL"
            // both match "vertical".
            this.trim().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() } == "vertical" -> PlayerType.VERTICAL
            this.trim().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() } == "horizontal" -> PlayerType.STORY
            else -> null
        }
    }

    private fun convertBorderColorsToIntArray(borderColors: List<List<Int>>?): IntArray? {
        return borderColors?.let { colors ->
            val convertedColors = mutableListOf<Int>()
            colors.forEach { colorList ->
                if (colorList.size >= 4) {
                    val r = colorList[0].coerceIn(0, 255)
                    val g = colorList[1].coerceIn(0, 255)
                    val b = colorList[2].coerceIn(0, 255)
                    val a = colorList[3].coerceIn(0, 255)
                    // Since a is already clamped to 0..255, only 0 and 1 reach the first branch: 1
                    // becomes 255 (opaque) and 0 stays 0, while 2..255 are used as is. Example:
                    // [255, 0, 0, 1] gives opaque red.
                    val alpha = if (a <= 1) (a * 255).coerceIn(0, 255) else a.coerceIn(0, 255)
                    val color = Color.argb(alpha, r, g, b)
                    convertedColors.add(color)
                }
            }
            // If every entry was skipped, null is returned instead of an empty array, so the
            // resolver treats it as no API value.
            if (convertedColors.isNotEmpty()) convertedColors.toIntArray() else null
        }
    }

    private fun resolveLoaderColors(manualValue: IntArray?, apiValue: IntArray?): IntArray? {
        return manualValue ?: apiValue
    }

    private fun resolvePlayIcon(manualValue: String?, apiValue: String?): String? {
        return manualValue ?: apiValue
    }
}
