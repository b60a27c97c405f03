/*
 * Defines what an interaction renderer needs from its host: the context, view model, canvas, font,
 * reply styling values and the callbacks object. The host's methods handle the shopping overlay
 * container and bounds and the placement of reply views.
 */
package com.telverio.androidsdk.internal.ui.interaction.runtime

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView

internal interface InteractionRendererHost {
    val context: Context
    val viewModel: JOINStoriesViewModel
    val canvas: ConstraintLayout
    val interactionFont: Typeface?
    val replyCancelText: CharSequence
    val replyBlurCornerRadiusPx: Float
    val callbacks: InteractionBindingCallbacks

    fun shoppingOverlayContainer(): ViewGroup

    fun shoppingViewportBounds(): Rect

    fun positionReplyInitial(view: ReplyView, interaction: ReplyInteraction)

    /**
     * Unlike the initial placement, focused placement also receives the rendered height of the
     * reply view in pixels.
     */
    fun positionReplyFocused(view: ReplyView, interaction: ReplyInteraction, renderedHeightPx: Int)
}
