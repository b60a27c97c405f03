/*
 * Contract to load a preview for a position bounded by maxMs, clear it, and release it.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

internal interface PreviewLoader {
    fun loadPreview(currentPositionMs: Long, maxMs: Long)
    fun clearPreview()
    fun release()
}
