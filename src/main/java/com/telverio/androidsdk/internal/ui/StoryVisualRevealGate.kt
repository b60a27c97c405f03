package com.telverio.androidsdk.internal.ui

/**
 * One-shot gate: once armed, it is consumed by the first story matching the target id,
 * or by any story when no target id was given.
 */
internal class StoryVisualRevealGate {
    private var armed = false
    private var targetStoryId: String? = null

    /**
     * Re-arming replaces any earlier target.
     */
    fun arm(targetStoryId: String?) {
        armed = true
        this.targetStoryId = targetStoryId
    }

    fun consumeIfMatches(storyId: String): Boolean {
        // A null target matches any id; a non-matching story leaves the gate armed for a later
        // match.
        if (!armed || (targetStoryId != null && targetStoryId != storyId)) return false
        armed = false
        targetStoryId = null
        return true
    }

    fun cancel() {
        armed = false
        targetStoryId = null
    }
}
