/*
 * Wraps one VerticalPlayerAnalyticsTracker as a (story, playing) function value, so each
 * play/pause toggle reaches onUserTogglePlayPause without the caller holding the tracker.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.verticalplayer.analytics.VerticalPlayerAnalyticsTracker
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

/** Forwards a user-toggled play/pause to the analytics tracker. */
internal class TogglePlayPauseHandler(
    private val tracker: VerticalPlayerAnalyticsTracker
) : (VerticalPlayerStory, Boolean) -> Unit {
    override operator fun invoke(story: VerticalPlayerStory, playing: Boolean) {
        // The playing flag is passed on unchanged; nothing here checks whether the state really
        // changed.
        tracker.onUserTogglePlayPause(story, playing)
    }
}
