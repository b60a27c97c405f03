/*
 * Adapts a ContentPlayer into a bitmap callback that forwards each bitmap to detachRetainedFrame.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import android.graphics.Bitmap

internal class CaptureRetainedFrameDetacher(private val player: ContentPlayer) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap): Unit = player.detachRetainedFrame(bitmap)
}
