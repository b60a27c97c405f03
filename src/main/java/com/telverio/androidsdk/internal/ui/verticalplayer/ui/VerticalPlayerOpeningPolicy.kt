/*
 * The opening counts as a terminal failure only when loading has ended with no stories.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

internal object VerticalPlayerOpeningPolicy {
    fun hasTerminalFailure(hasStories: Boolean, isLoading: Boolean): Boolean {
        return !hasStories && !isLoading
    }
}
