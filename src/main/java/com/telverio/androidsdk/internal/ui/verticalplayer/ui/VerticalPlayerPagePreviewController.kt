/*
 * Builds a new scrub preview loader for each bound story and hands it to the time bar, so this
 * controller holds at most one loader at a time.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.OptIn
import androidx.core.view.isVisible
import androidx.media3.common.util.UnstableApi

import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerPreviewLoader

@OptIn(UnstableApi::class)
/**
 * Owns the scrub preview loader and its single-frame image.
 */
internal class VerticalPlayerPagePreviewController(
    private val frameLayout: FrameLayout,
    private val frame: ImageView,
    private val timeBar: PreviewTimeBar,
    private val resetFloatingPosition: () -> Unit
) {
    private var loader: VerticalPlayerPreviewLoader? = null

    fun bind(story: VerticalPlayerStory) {
        // The previous story's loader is released before it is replaced, so rebinding does not
        // leave it running.
        loader?.release()
        loader = VerticalPlayerPreviewLoader(
            videoUrl = story.contentIdentity.versionedUrl(story.videoUrl),
            clipStartMs = story.clipStartMs,
            previewImageView = frame
        )
        timeBar.setPreviewLoader(loader)
        // The preview frame starts hidden, and its floating position is reset for the new story.
        frameLayout.isVisible = false
        resetFloatingPosition()
    }

    fun release() {
        loader?.release()
        loader = null
        timeBar.setPreviewLoader(null)
        // Clearing the image removes the last preview frame, so it is not shown after release.
        frame.setImageDrawable(null)
    }
}
