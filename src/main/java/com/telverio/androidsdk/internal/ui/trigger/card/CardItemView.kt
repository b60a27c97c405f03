/*
 * Shows a trigger as a card: a Glide-loaded thumbnail, an optional looping video on a TextureView,
 * a gradient overlay, a play icon and a bold label, all laid out by a ConstraintSet. setupUI
 * applies the CardConfiguration and loads the thumbnail. For a video cover it only records the URL
 * as pending. Playback begins later, when the host calls checkAndStartVideoIfNeeded; that asks
 * VideoCoverManager for a slot, keyed by the widget id read from the nearest BaseTriggerView
 * ancestor. VideoCoverPlayerController reports back through a listener that sets the playing and
 * first-frame flags, and once a frame is drawn the thumbnail fades out. Stopping, detaching or
 * preparing for a transition restores the thumbnail and hides the texture, and a transition also
 * blocks restarts for a short window.
 */
package com.telverio.androidsdk.internal.ui.trigger.card

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverio.androidsdk.AnimationType
import com.telverio.androidsdk.CardConfiguration
import com.telverio.androidsdk.CardOrientation
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.getThumbnailFromVideoUrl
import com.telverio.androidsdk.internal.ui.isVideoUrl
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverManager
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverPlayerController
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoTransformUtils
import com.telverio.androidsdk.internal.ui.trigger.model.CropCss
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import com.telverio.androidsdk.ui.BaseTriggerView

/**
 * Added to every generateViewId() result in this class; it is internal so other code in the module
 * can refer to it.
 */
internal const val REACT_ID_SUFFIX = 0x3039
/**
 * How long, in milliseconds, checkAndStartVideoIfNeeded refuses to start after
 * prepareCoverImageForTransition. unblockVideoStartAfterPlayerDismiss can end the window early.
 */
private const val COVER_TRANSITION_BLOCK_MS = 800L

/**
 * Implements BaseTriggerView.VideoCoverView so the host can start and stop this card's video
 * cover.
 */
class CardItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BaseTriggerView.VideoCoverView {
    private val cardView = CardView(context)
    val imageView = ImageView(context)
    private val labelView = TextView(context)
    private val overlayView = View(context)
    private val playButtonView = ImageView(context)
    private val mediaContainer: FrameLayout
    private val constraintLayout: ConstraintLayout
    private val videoCoverView: TextureView
    /**
     * A 2dp stroke width in pixels, used only by setContentViewed; setupUI takes its stroke width
     * from the configuration instead.
     */
    private var borderWidthPx = 2f * context.resources.displayMetrics.density
    /**
     * True from a successful showVideoCover until hideVideoCover runs. Every video path checks it
     * before acting.
     */
    private var hasVideoCover = false
    private val videoController = VideoCoverPlayerController(object : VideoCoverPlayerController.Listener {
        // Playback needs both flags, so a player that finishes preparing after stopVideoIfNeeded
        // has run does not start.
        override fun shouldPlay(): Boolean = hasVideoCover && isVideoActive
        override fun onPlaybackReset() = resetVideoState()
        // The fade happens here only if a frame has already been drawn; otherwise onSurfaceUpdated
        // does it. The caller's thumbnailReady may run a second time here, after it already ran
        // from the Glide listener.
        override fun onPlaybackStarted() {
            isVideoPlaying = true
            if (isFirstFrameRendered) fadeOutImagePlaceholder()
            pendingThumbnailReady?.invoke()
        }
        override fun onPlaybackError() = handleVideoError()
        // The size is kept so that later layout passes can recompute the center-crop transform.
        override fun onVideoSizeChanged(width: Int, height: Int) {
            lastVideoWidth = width
            lastVideoHeight = height
            reapplyVideoTransformIfPossible()
        }
        override fun onSurfaceSizeChanged() = reapplyVideoTransformIfPossible()
        override fun onSurfaceUpdated() {
            // Only the first surface update after playback starts counts. After 80 ms the flags
            // are checked again, because the video may have been stopped in the meantime.
            if (hasVideoCover && !isFirstFrameRendered && isVideoPlaying) {
                isFirstFrameRendered = true
                this@CardItemView.postDelayed({
                    if (this@CardItemView.hasVideoCover && this@CardItemView.isVideoActive && this@CardItemView.isVideoPlaying) {
                        fadeOutImagePlaceholder()
                    }
                }, 80)
            }
        }
    })
    /**
     * Set together by showVideoCover and cleared together by hideVideoCover. A non-blank
     * pendingVideoUrl is what makes this view report a video cover and allows a start.
     */
    private var pendingVideoUrl: String? = null
    private var pendingThumbnailReady: (() -> Unit)? = null
    private var pendingVideoError: (() -> Unit)? = null
    private var isFirstFrameRendered = false
    private var isVideoPlaying = false
    private var cropCss: CropCss? = null
    private var lastVideoWidth = 0
    private var lastVideoHeight = 0
    /**
     * Both matrices are held as fields and passed to VideoTransformUtils on every reapply.
     */
    private val videoTransformMatrix = Matrix()
    private val scratchCssMatrix = Matrix()
    /**
     * Set on attach, or lazily by getWidgetInstanceId; cleared on detach. Null means no
     * BaseTriggerView ancestor has been found yet.
     */
    private var cachedWidgetId: String? = null
    private var isVideoActive = false
    /**
     * An elapsedRealtime deadline; 0 means starts are not blocked.
     */
    private var blockVideoStartUntilMs = 0L
    private val borderDrawable = GradientDrawable()
    /**
     * Property initializers and init blocks run in declaration order, so this id is set before
     * scaleDown is built and before the second init block.
     */
    init { id = generateViewId() + REACT_ID_SUFFIX }

    /**
     * Press feedback: with one value given, the scale animates from its current value to 0.95 in
     * 50 ms, then reverses once, about 100 ms in all.
     */
    private val scaleDown = ObjectAnimator.ofPropertyValuesHolder(
        this, PropertyValuesHolder.ofFloat("scaleX", 0.95f), PropertyValuesHolder.ofFloat("scaleY", 0.95f)
    ).apply { duration = 50; repeatCount = 1; repeatMode = ObjectAnimator.REVERSE }

    init {
        cardView.id = generateViewId() + REACT_ID_SUFFIX
        // Hierarchy: this view > cardView > constraintLayout > mediaContainer (imageView, then
        // videoCoverView) plus the overlay, play button and label. Later children draw above
        // earlier ones.
        mediaContainer = FrameLayout(context).apply {
            id = generateViewId() + REACT_ID_SUFFIX
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        }
        constraintLayout = ConstraintLayout(context).apply {
            id = generateViewId() + REACT_ID_SUFFIX
            addView(mediaContainer)
        }
        videoCoverView = TextureView(context).apply {
            id = generateViewId() + REACT_ID_SUFFIX
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            isClickable = false
            isFocusable = false
            // The texture stays GONE until checkAndStartVideoIfNeeded is granted a slot.
            visibility = GONE
        }
        mediaContainer.addView(imageView)
        mediaContainer.addView(videoCoverView)
        id = generateViewId() + REACT_ID_SUFFIX
        addView(cardView)
        // A 6dp margin on every side leaves room for this outer view's border background to show
        // around the card.
        val margin = (6 * context.resources.displayMetrics.density).toInt()
        val cardLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        cardLayoutParams.setMargins(margin, margin, margin, margin)
        cardView.layoutParams = cardLayoutParams
        cardView.addView(constraintLayout)
        background = borderDrawable

        // The children are hidden from accessibility; only cardView is exposed, with a combined
        // description set in setupUI.
        imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        videoCoverView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        overlayView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        playButtonView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)

        with(imageView) {
            id = generateViewId() + REACT_ID_SUFFIX
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        with(labelView) {
            id = generateViewId() + REACT_ID_SUFFIX
            maxLines = 3
            textAlignment = TEXT_ALIGNMENT_VIEW_START
            gravity = Gravity.BOTTOM
            setTypeface(typeface, Typeface.BOLD)
            ellipsize = TextUtils.TruncateAt.END
            // A zero width lets the START and END connections made in setConstraint decide how
            // wide the label is.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT)
        }

        with(overlayView) {
            id = generateViewId() + REACT_ID_SUFFIX
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, getDp(80)
            )
            // A bottom-to-top gradient that is dark at the bottom and transparent at the top.
            // setConstraint pins it to the bottom edge behind the label.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf("#80000000".toColorInt(), "#00000000".toColorInt())
            )
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        with(playButtonView) {
            id = generateViewId() + REACT_ID_SUFFIX
            setImageDrawable(
                ContextCompat.getDrawable(
                    context, R.drawable.ic_join_play_arrow
                )
            )
            layoutParams = FrameLayout.LayoutParams(getDp(34), getDp(34))
        }

        constraintLayout.addView(overlayView)
        constraintLayout.addView(playButtonView)
        constraintLayout.addView(labelView)
        // The controller receives the texture's availability and size callbacks, which drive
        // onSurfaceSizeChanged and onSurfaceUpdated.
        videoCoverView.surfaceTextureListener = videoController

    }

    // Exposes the view to accessibility services as a button with the given description
    private fun View.asAccessibleButton(label: String) {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = label
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
    }

    /**
     * Steps run in this order: constraints, label, accessibility, card styling, play button,
     * thumbnail load, then the video decision. thumbnailReady can be called by the Glide listener
     * and again when playback starts.
     */
    fun setupUI(value: TriggerValue, cardConfiguration: CardConfiguration, thumbnailReady: () -> Unit) {
        setConstraint(cardConfiguration)
        labelView.visibility = if (cardConfiguration.showLabel) VISIBLE else GONE

        if (cardConfiguration.showLabel) {
            labelView.text = value.label
            labelView.setTextColor(cardConfiguration.labelColor)
            labelView.textSize = cardConfiguration.labelFontSize
            labelView.setTypeface(Typeface.create(cardConfiguration.labelFont, Typeface.BOLD), Typeface.BOLD)
        }

        // Build a meaningful contentDescription
        val labelTrimmed = if (cardConfiguration.showLabel && value.label.isNotBlank()) {
            value.label.trim()
        } else ""
        val description = if (labelTrimmed.isNotEmpty())
            "$labelTrimmed – ${context.getString(R.string.str_join_watch_video)}"
        else
            context.getString(R.string.str_join_watch_video)

        cardView.asAccessibleButton(description)
        cardView.cardElevation = getDp(cardConfiguration.cardElevation).toFloat()
        cardView.radius = getDp(cardConfiguration.cardRadius).toFloat()
        // The border background's corners use the card radius plus 6 pixels.
        borderDrawable.cornerRadius = getDp(cardConfiguration.cardRadius).toFloat() + 6
        borderDrawable.setStroke(getDp(cardConfiguration.borderWidth), cardConfiguration.borderColor)
        overlayView.visibility = if (cardConfiguration.showOverlay) VISIBLE else GONE
        // A null showPlayButton counts as shown; only an explicit false hides the icon.
        playButtonView.visibility = if (cardConfiguration.showPlayButton != false) VISIBLE else GONE
        if (cardConfiguration.showPlayButton != false) {
            // The icon is 72dp square in GRID orientation and 34dp otherwise, centred by the four
            // parent constraints.
            val size = if (cardConfiguration.orientation == CardOrientation.GRID) 72 else 34
            val playButtonParams = ConstraintLayout.LayoutParams(getDp(size), getDp(size)).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            playButtonView.layoutParams = playButtonParams
        }

        val activity = context.getActivity()
        // Restores the image to visible and fully opaque before loading. It is also passed to
        // showVideoCover as the error fallback, so a video failure reloads the thumbnail.
        val loadDefaultImage = {
            imageView.animate().cancel()
            imageView.visibility = VISIBLE
            imageView.alpha = 1f

            val isVideo = value.coverType.equals("mp4", ignoreCase = true) || value.thumbnail.isVideoUrl()
            if (isVideo) {
                loadThumbnailFromVideoUrl(activity, value.thumbnail, value.lastPublishDate, thumbnailReady)
            } else {
                loadThumbnailImage(activity, value, thumbnailReady)
            }
        }
        loadDefaultImage()

        // Stored before showVideoCover; hideVideoCover clears it again.
        cropCss = value.cropCss

        val shouldPlayVideo = (value.coverType.equals("mp4", true) || value.thumbnail.isVideoUrl())
        // showVideoCover runs only for mp4 or video URLs, and returns false for a blank URL.
        val videoHandled = shouldPlayVideo && showVideoCover(value.thumbnail, thumbnailReady, loadDefaultImage)
        if (!videoHandled) {
            hideVideoCover()
            loadDefaultImage()
        }
    }

    /**
     * Does not play anything. It stops any current playback, resets the flags and stores the URL
     * and callbacks for checkAndStartVideoIfNeeded. If any step throws, the cover is hidden, the
     * fallback runs and false is returned.
     */
    private fun showVideoCover(videoUrl: String?, thumbnailReady: () -> Unit, onVideoError: () -> Unit): Boolean {
        if (videoUrl.isNullOrBlank()) {
            hideVideoCover()
            return false
        }
        return try {
            hasVideoCover = true
            stopVideoIfNeeded()
            isVideoActive = false
            videoCoverView.visibility = GONE
            resetVideoState()
            pendingVideoUrl = videoUrl
            pendingThumbnailReady = thumbnailReady
            pendingVideoError = onVideoError
            true
        } catch (_: Exception) {
            hideVideoCover()
            onVideoError()
            false
        }
    }

    /**
     * Releases the manager slot only when a widget id is cached, then stops the controller in
     * every case.
     */
    private fun hideVideoCover() {
        if (cachedWidgetId != null) {
            stopVideoIfNeeded()
        }
        hasVideoCover = false
        videoCoverView.visibility = GONE
        resetVideoState()
        pendingVideoUrl = null
        pendingThumbnailReady = null
        pendingVideoError = null
        cropCss = null
        pauseVideoPlayer()
    }

    /**
     * Returns without calling thumbnailReady when the activity is missing, destroyed or finishing.
     * The t= query makes each publish date a different URL, and so a different Glide cache entry.
     */
    private fun loadThumbnailImage(activity: Activity?, value: TriggerValue, thumbnailReady: () -> Unit) {
        if (activity == null || activity.isDestroyed || activity.isFinishing) return
        try {
            Glide.with(activity.applicationContext)
                .load("${value.thumbnail}?t=${value.lastPublishDate}")
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        // Returning false lets Glide still put its error or placeholder handling
                        // into imageView.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }
                })
                .into(imageView)
        } catch (_: Exception) { thumbnailReady() }
    }

    /**
     * Same flow as loadThumbnailImage, except the image URL comes from getThumbnailFromVideoUrl
     * and a blank video URL also returns early.
     */
    private fun loadThumbnailFromVideoUrl(activity: Activity?, videoUrl: String, lastPublishDate: Long, thumbnailReady: () -> Unit) {
        if (activity == null || activity.isDestroyed || activity.isFinishing || videoUrl.isBlank()) return
        val thumbUrl = videoUrl.getThumbnailFromVideoUrl()
        try {
            Glide.with(activity.applicationContext)
                .load("$thumbUrl?t=$lastPublishDate")
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }
                })
                .into(imageView)
        } catch (_: Exception) { thumbnailReady() }
    }

    /**
     * Caches the widget id for later start and stop calls and resumes a paused pulse.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cachedWidgetId = getWidgetInstanceId()
        animator?.resume()
        reapplyVideoTransformIfPossible()
    }

    /**
     * The container size can change on any layout pass, and the transform depends on it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        reapplyVideoTransformIfPossible()
    }

    private fun startVideoPlaybackIfReady() {
        // Does nothing until showVideoCover has stored a URL.
        pendingVideoUrl?.let { videoController.prepare(it) }
    }

    /**
     * Skips until mediaContainer has been measured. The center-crop resize is applied first, then
     * the crop CSS matrix on top of it.
     */
    private fun reapplyVideoTransformIfPossible() {
        val containerWidth = mediaContainer.width
        val containerHeight = mediaContainer.height
        if (containerWidth > 0 && containerHeight > 0) {
            VideoTransformUtils.applyCenterCropByResizingView(videoCoverView, lastVideoWidth, lastVideoHeight, containerWidth, containerHeight)
            VideoTransformUtils.applyCropCssOnly(videoCoverView, cropCss, videoTransformMatrix, scratchCssMatrix)
        }
    }

    override fun checkAndStartVideoIfNeeded() {
        // Guards, in order: a video cover exists, a URL is pending, nothing is playing yet, and
        // the transition window has passed.
        if (!hasVideoCover || pendingVideoUrl.isNullOrBlank() || isVideoActive || isVideoStartBlocked()) return
        val widgetId = cachedWidgetId ?: getWidgetInstanceId() ?: return
        // The texture is shown and playback prepared only when VideoCoverManager grants this view
        // a slot.
        if (VideoCoverManager.requestVideoStart(this, widgetId)) {
            isVideoActive = true
            videoCoverView.visibility = VISIBLE
            resetVideoState()
            startVideoPlaybackIfReady()
        }
    }

    override fun stopVideoIfNeeded() {
        if (!isVideoActive) return
        // Without a widget id this returns and the video stays marked active.
        val widgetId = cachedWidgetId ?: getWidgetInstanceId() ?: return
        isVideoActive = false
        VideoCoverManager.releaseVideo(this, widgetId)
        pauseVideoPlayer()
        videoCoverView.visibility = GONE
        resetVideoState()
    }

    override fun unblockVideoStartAfterPlayerDismiss() {
        blockVideoStartUntilMs = 0L
    }

    /**
     * True only while a video cover is set up with a non-blank pending URL.
     */
    override fun hasVideoCover(): Boolean = hasVideoCover && !pendingVideoUrl.isNullOrBlank()

    /**
     * Walks up the parent chain to the nearest BaseTriggerView and caches its widgetInstanceId.
     */
    private fun getWidgetInstanceId(): String? {
        if (cachedWidgetId != null) return cachedWidgetId
        var current: ViewParent? = parent
        while (current != null) {
            if (current is BaseTriggerView) {
                cachedWidgetId = current.widgetInstanceId; return cachedWidgetId
            }
            current = current.parent
        }
        return null
    }

    private fun handleVideoError() {
        // The callback is read before hideVideoCover nulls it, then invoked, which normally
        // reloads the thumbnail.
        val errorCallback = pendingVideoError; hideVideoCover(); errorCallback?.invoke()
    }

    private fun pauseVideoPlayer() = videoController.stop()
    private fun releaseVideoPlayer() = videoController.releasePlayer()

    /**
     * Releases the slot, clears the id (the next attach may be under another parent), pauses the
     * pulse and releases the player.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (cachedWidgetId != null) stopVideoIfNeeded()
        cachedWidgetId = null
        animator?.pause()
        releaseVideoPlayer()
    }

    private fun resetVideoState() {
        isFirstFrameRendered = false
        isVideoPlaying = false
        // cancel() keeps a running fade's end action from hiding the image after it has been
        // restored.
        imageView.animate().cancel()
        imageView.visibility = VISIBLE
        imageView.alpha = 1f
    }

    /**
     * Blocks restarts for COVER_TRANSITION_BLOCK_MS and shows the static image so the transition
     * starts from the thumbnail.
     */
    internal fun prepareCoverImageForTransition() {
        blockVideoStartForTransition()
        imageView.animate().cancel()
        imageView.visibility = VISIBLE
        imageView.alpha = 1f

        if (hasVideoCover) {
            stopVideoIfNeeded()
            videoCoverView.visibility = GONE
        }
    }

    private fun blockVideoStartForTransition() {
        blockVideoStartUntilMs = SystemClock.elapsedRealtime() + COVER_TRANSITION_BLOCK_MS
    }

    /**
     * Example: a block set at 10,000 ms lasts until 10,800 ms, so a check at 10,500 ms is refused.
     */
    private fun isVideoStartBlocked(): Boolean = SystemClock.elapsedRealtime() < blockVideoStartUntilMs

    private fun fadeOutImagePlaceholder() {
        // Skips when the image is already hidden or transparent. The end action restores alpha 1
        // so the next VISIBLE shows it opaque.
        if (imageView.visibility != VISIBLE || imageView.alpha == 0f) return
        imageView.animate().alpha(0f).withEndAction { imageView.visibility = GONE; imageView.alpha = 1f }.start()
    }

    fun clickAnimation() {
        // Clicks are disabled until the press animation ends. removeAllListeners keeps listeners
        // from piling up over repeated clicks.
        isEnabled = false
        scaleDown.removeAllListeners()
        scaleDown.start()
        scaleDown.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) { isEnabled = true }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Holds the running pulse; it is paused on detach and resumed on attach.
     */
    private var animator: ObjectAnimator? = null

    fun setContentViewed(color: Int) {
        // Only the stroke colour changes; the width stays at 2dp whatever the configuration says.
        borderDrawable.setStroke(borderWidthPx.toInt(), color)
    }

    /**
     * Cancels any earlier animation and resets the scale to 1. Types other than PULSE leave the
     * card still.
     */
    fun startAnimation(type: AnimationType) {
        animator?.cancel()
        scaleX = 1f
        scaleY = 1f
        when (type) {
            AnimationType.PULSE -> startPulseAnimation()
            else -> Unit
        }
    }

    /**
     * Scales 1 to 0.95 over 750 ms, then back, without end: one in-and-out cycle takes 1.5 s.
     */
    private fun startPulseAnimation() {
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
            PropertyValuesHolder.ofFloat("scaleX", 1f, 0.95f),
            PropertyValuesHolder.ofFloat("scaleY", 1f, 0.95f),
        ).apply {
            duration = 750L
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    /**
     * Clones the current constraints, pins mediaContainer to all four edges and the overlay to the
     * bottom, and insets the label from the start, end and bottom.
     */
    private fun setConstraint(cardConfiguration: CardConfiguration) {
        with(ConstraintSet()) {
            clone(constraintLayout)
            connect(mediaContainer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(mediaContainer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(mediaContainer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(mediaContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            connect(overlayView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(overlayView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(overlayView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            // Example: GRID gives a 16dp inset; any other orientation gives 9dp.
            val margin = if (cardConfiguration.orientation == CardOrientation.GRID) 16 else 9

            connect(
                labelView.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START,
                getDp(margin)
            )
            connect(
                labelView.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END,
                getDp(margin)
            )
            connect(
                labelView.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM,
                getDp(margin)
            )
            // Written back on every setupUI call, so a change of orientation takes effect when the
            // card is rebound.
            applyTo(constraintLayout)
        }
    }
}
