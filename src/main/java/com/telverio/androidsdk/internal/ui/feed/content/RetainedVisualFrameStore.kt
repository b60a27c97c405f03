package com.telverio.androidsdk.internal.ui.feed.content

/**
 * Holds a single replaceable visual frame, detaching the previous one when it is replaced.
 */
internal class RetainedVisualFrameStore<T : Any> {
    private var frame: T? = null

    val hasFrame: Boolean get() = frame != null

    fun replace(
        nextFrame: T,
        clearExternalTarget: () -> Unit,
        detach: (T) -> Unit,
        attach: (T) -> Unit
    ) {
        // Order matters: the external target is cleared first, then the old frame is detached, and
        // the new one is attached last.
        clearExternalTarget()
        frame?.let(detach)
        frame = nextFrame
        attach(nextFrame)
    }

    fun clear(detach: (T) -> Unit) {
        // Does nothing when no frame is held.
        val currentFrame = frame ?: return
        detach(currentFrame)
        frame = null
    }
}
