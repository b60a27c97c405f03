package com.telverio.androidsdk.internal.ui.verticalplayer.resume

/** Resume target: the story to focus and the position within it. */
internal data class FlowResumeTarget(val storyId: String, val positionMs: Long)
