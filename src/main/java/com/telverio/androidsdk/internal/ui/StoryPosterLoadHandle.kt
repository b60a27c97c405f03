/*
 * Lets a caller cancel a poster load started through StoryPosterLoader.
 */
package com.telverio.androidsdk.internal.ui

internal fun interface StoryPosterLoadHandle {
    fun cancel()
}
