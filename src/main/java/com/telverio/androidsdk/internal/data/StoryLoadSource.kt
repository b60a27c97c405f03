/*
 * Marks whether a story load came from a widget session or was standalone.
 */
package com.telverio.androidsdk.internal.data

internal enum class StoryLoadSource {
    WIDGET_SESSION,
    STANDALONE,
}
