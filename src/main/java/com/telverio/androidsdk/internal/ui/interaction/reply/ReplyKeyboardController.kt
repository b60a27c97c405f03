/*
 * Keeps the focused reply view above the on-screen keyboard by shifting its translationY. In IME
 * mode, attach() registers an insets listener and an inset-animation callback: settled inset
 * changes animate the reply to a computed target, and keyboard animations move it frame by frame,
 * then snap it to the final target and recompute. In MANUAL mode, focusing schedules a one-off
 * raise based on screen height. Blurring always animates the reply back to zero, and callers must
 * report focus changes through onReplyFocused and onReplyBlurred.
 */
package com.telverio.androidsdk.internal.ui.interaction.reply

import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.telverio.androidsdk.internal.ui.getDp

internal class ReplyKeyboardController(
    private val host: View,
    private val mode: Mode,
    private val contentScale: () -> Float = { 1f },
) {
    enum class Mode { IME, MANUAL }

    // Set on focus and cleared on blur or clear(); only this reply is moved by inset updates.
    private var focusedReply: ReplyView? = null

    // Drives the reply view's translationY along the keyboard's own animation (see attach()).
    private var imeAnimating = false
    private var imeAnimReply: ReplyView? = null
    private var imeStartY = 0f
    private var imeEndY = 0f

    // Reused across measurements so no Rect or array is allocated on each inset update.
    private val visibleRect = Rect()
    private val rootLocationOnScreen = IntArray(2)

    // Only used in Mode.IME. Persistent inset dispatches move the focused reply toward its target
    // directly; while the keyboard animates, the reply's translationY follows the IME animation's
    // interpolated fraction from its start position to the target computed at animation start.
    fun attach() {
        if (mode != Mode.IME) return
        ViewCompat.setOnApplyWindowInsetsListener(host) { _, insets ->
            if (!imeAnimating) updateOffset(animated = true, insets = insets)
            insets
        }
        // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets descendants of host keep receiving the same
        // animation callbacks.
        ViewCompat.setWindowInsetsAnimationCallback(host, object : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                // Non-keyboard animations, such as system bars, are ignored.
                if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
                val reply = focusedReply?.takeIf { it.isAttachedToWindow } ?: return
                // Cancelled so a running property animation cannot overwrite the per-frame values.
                reply.animate().cancel()
                imeAnimating = true
                imeAnimReply = reply
                imeStartY = reply.translationY
            }

            override fun onStart(
                animation: WindowInsetsAnimationCompat,
                bounds: WindowInsetsAnimationCompat.BoundsCompat,
            ): WindowInsetsAnimationCompat.BoundsCompat {
                val reply = imeAnimReply
                if (imeAnimating && reply != null) {
                    // In onStart, the root insets already hold the animation's end state, so the
                    // target is where the keyboard will settle; if measuring fails, the reply
                    // stays where it is.
                    imeEndY = computeTranslation(
                        reply,
                        ViewCompat.getRootWindowInsets(host),
                    ) ?: reply.translationY
                }
                return bounds
            }

            override fun onProgress(
                insets: WindowInsetsCompat,
                runningAnimations: List<WindowInsetsAnimationCompat>,
            ): WindowInsetsCompat {
                val reply = imeAnimReply
                val imeAnim = runningAnimations.firstOrNull {
                    it.typeMask and WindowInsetsCompat.Type.ime() != 0
                }
                if (imeAnimating && reply != null && imeAnim != null) {
                    // Example: start 0, end -300 and a fraction of 0.5 give -150.
                    reply.translationY =
                        imeStartY + (imeEndY - imeStartY) * imeAnim.interpolatedFraction
                }
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimationCompat) {
                if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
                imeAnimating = false
                // Snaps to the exact target in case the last frame stopped short of fraction 1,
                // then re-measures against the settled insets.
                imeAnimReply?.translationY = imeEndY
                imeAnimReply = null
                updateOffset(animated = false)
            }
        })
    }

    fun onReplyFocused(reply: ReplyView) {
        focusedReply = reply
        when (mode) {
            Mode.IME -> ViewCompat.requestApplyInsets(host)
            // Posted so the raise reads the reply's position after the pending layout pass.
            Mode.MANUAL -> reply.post { applyManualRaise(reply) }
        }
    }

    fun onReplyBlurred(reply: ReplyView) {
        if (focusedReply === reply) focusedReply = null
        // Stops onProgress from moving a reply that lost focus; imeAnimating stays true until
        // onEnd.
        if (imeAnimReply === reply) imeAnimReply = null
        applyOffset(reply, 0f, animated = true)
    }

    fun refresh() {
        if (mode == Mode.IME) {
            // Skipped mid-keyboard-animation by updateOffset; the onEnd snap re-runs it
            // against the settled insets instead.
            updateOffset(animated = false)
        }
    }

    fun clear() {
        // Leaves the current translation untouched.
        focusedReply = null
    }

    // Mode.MANUAL: no insets to track, so a reply sitting in the lower half of the screen
    // is raised by half of its bottom position.
    private fun applyManualRaise(reply: ReplyView) {
        if (!reply.isAttachedToWindow || !reply.isVisible) return
        val screenHeight = host.resources.displayMetrics.heightPixels
        val bottom = reply.bottom
        // Example: screen height 2000 and bottom 1400 give a translation of -700; bottom 900
        // leaves the reply in place.
        if (bottom > screenHeight / 2) {
            applyOffset(reply, -(bottom / 2f), animated = true)
        }
    }

    private fun updateOffset(animated: Boolean, insets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(host)) {
        if (imeAnimating) return
        val reply = focusedReply?.takeIf { it.isAttachedToWindow && it.isVisible } ?: return
        val target = computeTranslation(reply, insets) ?: return
        applyOffset(reply, target, animated)
    }

    // Returns null when the reply or root cannot be measured and 0 when no keyboard is showing.
    // Example at scale 1: root at screen y 0 with height 2000 and inset 800 give imeTop 1200; with
    // a margin of 42 px, desiredBottom is 1158; a visible bottom of 1300 with translationY -100
    // gives an untranslated bottom of 1400 and a target of -242.
    private fun computeTranslation(reply: ReplyView, insets: WindowInsetsCompat?): Float? {
        val bottomInset =
            if (insets?.isVisible(WindowInsetsCompat.Type.ime()) == true)
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            else 0
        if (bottomInset > 0) {
            val root = host.rootView ?: return null
            val rootHeight = root.height
            if (rootHeight <= 0) return null
            if (!reply.getGlobalVisibleRect(visibleRect)) return null
            root.getLocationOnScreen(rootLocationOnScreen)
            // Moves the rect from window to screen coordinates so it matches imeTop.
            visibleRect.offset(rootLocationOnScreen[0], rootLocationOnScreen[1])
            val imeTop = rootLocationOnScreen[1] + rootHeight - bottomInset
            val desiredBottom = imeTop - KEYBOARD_MARGIN_DP.getDp()
            val scale = contentScale().takeIf { it > 0 } ?: 1f
            // The translation is converted to screen pixels before it is subtracted, and the
            // result is divided back by the scale.
            val currentTranslation = reply.translationY * scale
            val untranslatedBottom = visibleRect.bottom - currentTranslation
            // Capped at 0, so the reply is only ever raised, never pushed down.
            val target = (desiredBottom - untranslatedBottom).coerceAtMost(0f)
            return target / scale
        }
        return 0f
    }

    private fun applyOffset(reply: ReplyView, targetTranslationY: Float, animated: Boolean) {
        // Cancelled on both paths so an older animation cannot continue after a snap.
        reply.animate().cancel()
        if (!animated) {
            reply.translationY = targetTranslationY
            return
        }
        reply.animate()
            .translationY(targetTranslationY)
            .setDuration(ANIMATION_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private companion object {
        const val ANIMATION_MS = 200L
        const val KEYBOARD_MARGIN_DP = 16
    }
}
