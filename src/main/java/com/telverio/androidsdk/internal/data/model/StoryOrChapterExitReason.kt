/*
 * Lists the ways a viewer can leave a story or chapter.
 */
package com.telverio.androidsdk.internal.data.model

/**
 * Each constant carries a lowercase hyphenated reason string, for example SWIPE_DOWN holds
 * swipe-down.
 */
enum class StoryOrChapterExitReason(val reason: String) {
    SWIPE_DOWN("swipe-down"),
    SWIPE_NEXT("swipe-next"),
    SWIPE_PREVIOUS("swipe-previous"),
    TAP_NEXT("tap-next"),
    TAP_PREVIOUS("tap-previous"),
    CLOSE_BUTTON("close-button"),
    INTERACTION_REDIRECT("interaction-redirect"),
    AUTO_ADVANCE("auto-advance"),
    BACK_PRESS("back-press"),
    APP_STATE("app-state"),
    PROGRAMMATIC("programmatic");
}
