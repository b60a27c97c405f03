/*
 * A bitmap callback that hands each bitmap to the wrapped player's detachRetainedFrame, just as
 * the capture variant does.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import android.graphics.Bitmap

internal class ClearRetainedFrameDetacher(private val player: ContentPlayer) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap): Unit = player.detachRetainedFrame(bitmap)
}
