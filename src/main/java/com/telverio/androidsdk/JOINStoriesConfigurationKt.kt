/*
 * Maps an optional player type to a lowercase widget player name.
 */
@file:JvmName("JOINStoriesConfigurationKt")

package com.telverio.androidsdk

internal fun PlayerType?.toWidgetPlayerType(): String =
    when (this) {
        PlayerType.VERTICAL -> "vertical"
        // A null type falls back to "horizontal", same as STORY.
        PlayerType.STORY, null -> "horizontal"
    }
