/*
 * Starts a poster load for a URL, reports success through onComplete, and returns a cancel handle.
 */
package com.telverio.androidsdk.internal.ui

import android.content.Context

internal fun interface StoryPosterLoader {
    fun enqueue(
        context: Context,
        url: String,
        onComplete: (success: Boolean) -> Unit,
    ): StoryPosterLoadHandle
}
