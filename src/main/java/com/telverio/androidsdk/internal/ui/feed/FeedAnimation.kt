/*
 * Feed open and close animations, each signalling completion through onFinish.
 */
package com.telverio.androidsdk.internal.ui.feed

interface FeedAnimation {
    fun openFeedAnimation(onFinish: () -> Unit)
    fun closeFeedAnimation(onFinish: () -> Unit)
}
