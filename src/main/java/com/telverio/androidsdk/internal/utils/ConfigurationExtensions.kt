package com.telverio.androidsdk.internal.utils

import com.telverio.androidsdk.BubbleConfiguration
import com.telverio.androidsdk.CardConfiguration
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.internal.data.model.WidgetEntity

/**
 * Extension functions to apply manager-based configuration to android-sdk configuration classes.
 */

/**
 * Extension function to apply manager-based configuration to BubbleConfiguration.
 * Returns a new BubbleConfiguration with API values applied when manual values are null.
 */
fun BubbleConfiguration.applyApiConfiguration(widgetEntity: WidgetEntity?): BubbleConfiguration {
    // A null widgetEntity returns this receiver unchanged. Otherwise the result is a new object
    // built by copy, and this receiver itself is not modified.
    return widgetEntity?.let {
        ConfigurationManager.applyApiToBubbleConfiguration(this, it)
    } ?: this
}

/**
 * Extension function to apply manager-based configuration to CardConfiguration.
 * Updates this CardConfiguration in place with API values and returns it.
 */
fun CardConfiguration.applyApiConfiguration(widgetEntity: WidgetEntity?): CardConfiguration {
    // Mutates this receiver and returns the same instance, whether or not widgetEntity is null.
    return widgetEntity?.let {
        ConfigurationManager.applyApiToCardConfiguration(this, it)
    } ?: this
}

/**
 * Extension function to apply manager-based configuration to PlayerConfiguration.
 * Updates this PlayerConfiguration in place with API values and returns it.
 */
fun PlayerConfiguration.applyApiConfiguration(widgetEntity: WidgetEntity?): PlayerConfiguration {
    // Same in-place contract as the card variant: this instance is mutated and returned.
    return widgetEntity?.let {
        ConfigurationManager.applyApiToPlayerConfiguration(this, it)
    } ?: this
}
