package com.telverio.androidsdk.internal.ui.verticalplayer.player

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory

/**
 * Swipe neighbours use the full playlist with wrap-around (first↔last).
 */
internal fun List<VerticalPlayerStory>.loopedRelativeTo(index: Int, delta: Int): VerticalPlayerStory? {
    if (isEmpty()) return null
    // A single story has no distinct neighbour.
    if (size == 1) return null
    // Wraps both ways. With 5 stories, index 0 and delta -1 give 4.
    val target = (index + delta).floorMod(size)
    if (target == index) return null
    return getOrNull(target)
}

private fun Int.floorMod(size: Int): Int {
    if (size <= 0) return 0
    // % keeps the sign, so -1 % 5 is -1, shifted to 4.
    val result = this % size
    return if (result < 0) result + size else result
}
