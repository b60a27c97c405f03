package com.telverio.androidsdk.internal.ui.feed.content

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Sets a frame bitmap on the image view; a null bitmap clears it.
 */
internal class RetainedFrameImageSetter(private val imageView: ImageView) : (Bitmap?) -> Unit {
    /**
     * Must be invoked on the main thread, because ImageView may only be updated there.
     */
    override fun invoke(bitmap: Bitmap?): Unit = imageView.setImageBitmap(bitmap)
}
