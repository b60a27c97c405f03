package com.telverio.androidsdk

/**
 * Controls how video content fills the player.
 */
enum class VerticalPlayerVideoSizing {
    /**
     * FILL is the sizing both preset presentation modes use.
     */
    FILL,
    FIT
}
