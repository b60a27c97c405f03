/*
 * Builds and drives a circular trigger bubble entirely in code: a content layout clipped to an
 * oval holds a viewed-ring, a media container with a thumbnail image and a video TextureView, a
 * spinning loader ring and a play button, with a label beneath. setupUI sizes and styles the
 * bubble from a BubbleConfiguration, loads the thumbnail through Glide and only stages a video
 * URL. Playback starts later in checkAndStartVideoIfNeeded, and only once VideoCoverManager grants
 * it for the enclosing BaseTriggerView's widget id. VideoCoverPlayerController callbacks set the
 * playing and first-frame flags that fade the image out, and player errors fall back to the image.
 * A transition can block video start for a fixed window.
 */
package com.telverio.androidsdk.internal.ui.trigger.bubble

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverio.androidsdk.AnimationType
import com.telverio.androidsdk.BubbleConfiguration
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.getThumbnailFromVideoUrl
import com.telverio.androidsdk.internal.ui.isVideoUrl
import com.telverio.androidsdk.internal.ui.trigger.bubble.loader.LoaderProgressBar
import com.telverio.androidsdk.internal.ui.trigger.bubble.loader.LoaderViewedIndicator
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverManager
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverPlayerController
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoTransformUtils
import com.telverio.androidsdk.internal.ui.trigger.model.CropCss
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import com.telverio.androidsdk.ui.BaseTriggerView

/**
 * How long prepareCoverImageForTransition keeps video from starting, unless
 * unblockVideoStartAfterPlayerDismiss clears it sooner.
 */
private const val COVER_TRANSITION_BLOCK_MS = 800L
/**
 * Wait between the first rendered video frame and fading out the image placeholder.
 */
private const val FIRST_FRAME_FADE_DELAY_MS = 80L
/**
 * Added to every View.generateViewId() result in this class, including the bubble's own id.
 */
internal const val REACT_ID_SUFFIX = 12345

/**
 * Besides the view tree, holds the video-cover state machine that BaseTriggerView.VideoCoverView
 * exposes: check/start, stop, unblock and hasVideoCover.
 */
class BubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), BaseTriggerView.VideoCoverView {

    /**
     * The running pulse, if any; paused on detach, resumed on attach and cancelled by
     * startAnimation.
     */
    private var animator: ObjectAnimator? = null
    private val bubbleContentLayout: FrameLayout
    private val loadingView: LoaderProgressBar
    private val contentViewedIndicator: LoaderViewedIndicator

    val imageView: ImageView

    private val mediaContainer: FrameLayout
    /**
     * Shared by the content layout and the media container; with clipToOutline both clip their
     * children to an oval of their own current size.
     */
    private val bubbleOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    private val videoCoverView: TextureView
    private val labelView: TextView
    private val playButtonView: ImageView

    /**
     * Staged by showVideoCover and cleared by hideVideoCover; this URL is what the controller
     * prepares once a start is granted.
     */
    private var pendingVideoUrl: String? = null
    /**
     * Run when playback starts, in addition to the Glide thumbnail listener, so the callback can
     * run more than once per setup.
     */
    private var pendingThumbnailReady: (() -> Unit)? = null
    /**
     * The image-reload fallback that handleVideoError invokes after a player error.
     */
    private var pendingVideoError: (() -> Unit)? = null
    /**
     * True from the moment a URL is staged, not from when playback begins.
     */
    private var hasVideoCover = false
    private var isVideoPlaying = false
    private var isFirstFrameRendered = false
    /**
     * True only while this bubble holds the VideoCoverManager grant.
     */
    private var isVideoActive = false
    /**
     * elapsedRealtime deadline before which checkAndStartVideoIfNeeded refuses to start; 0 never
     * blocks because elapsedRealtime counts up from boot.
     */
    private var blockVideoStartUntilMs = 0L
    private var cropCss: CropCss? = null
    /**
     * Video frame size reported by the player; both stay 0 until onVideoSizeChanged fires.
     */
    private var lastVideoWidth = 0
    private var lastVideoHeight = 0
    /**
     * Both matrices are kept as fields and handed to VideoTransformUtils.applyCropCssOnly on every
     * reapply.
     */
    private val videoTransformMatrix = Matrix()
    private val scratchCssMatrix = Matrix()
    /**
     * Set on attach and cleared on detach, and also filled lazily by getWidgetInstanceId; the
     * start and stop paths both need it.
     */
    private var cachedWidgetId: String? = null
    /**
     * Loader ring width in pixels from setupUI; onMeasure uses it to shrink the media container
     * inside the ring.
     */
    private var strokeWidth = 0f

    private val videoController = VideoCoverPlayerController(object : VideoCoverPlayerController.Listener {
        // The controller plays only when a URL is staged and this bubble currently holds the
        // grant.
        override fun shouldPlay(): Boolean = hasVideoCover && isVideoActive

        override fun onVideoSizeChanged(width: Int, height: Int) {
            lastVideoWidth = width
            lastVideoHeight = height
            reapplyVideoTransformIfPossible()
        }

        // The TextureView size changed, so the crop transform has to be recomputed against it.
        override fun onSurfaceSizeChanged() {
            reapplyVideoTransformIfPossible()
        }

        // The first surface update after playback starts marks the first frame, and the fade is
        // delayed 80 ms. The state is checked again after the delay because the video may have
        // been stopped in between.
        override fun onSurfaceUpdated() {
            if (hasVideoCover && !isFirstFrameRendered && isVideoPlaying) {
                isFirstFrameRendered = true
                postDelayed({
                    if (hasVideoCover && isVideoActive && isVideoPlaying) {
                        fadeOutImagePlaceholder()
                    }
                }, FIRST_FRAME_FADE_DELAY_MS)
            }
        }

        override fun onPlaybackStarted() {
            isVideoPlaying = true
            // Playback-started and first-frame callbacks can arrive in either order, so whichever
            // comes second triggers the fade.
            if (isFirstFrameRendered) {
                fadeOutImagePlaceholder()
            }
            pendingThumbnailReady?.invoke()
        }

        // Hides the cover and reloads the image through the staged fallback.
        override fun onPlaybackError() {
            handleVideoError()
        }

        override fun onPlaybackReset() {
            resetVideoState()
        }
    })

    /**
     * Press feedback: scales the content layout to 0.95 over 50 ms, then back, because of REVERSE
     * with one repeat, so about 100 ms in total.
     */
    private val scaleDown: ObjectAnimator

    /**
     * Same press animation on the image, run alongside scaleDown so the image shrinks inside the
     * already shrinking layout.
     */
    private val scaleImageDown: ObjectAnimator

    init {

        bubbleContentLayout = FrameLayout(context).apply {
            // ConstraintLayout constraints below reference these generated ids, so each child
            // needs its own id before its constraints are set.
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = this@BubbleView.id
                endToEnd = this@BubbleView.id
                topToTop = this@BubbleView.id
            }
            // Clipping here keeps the viewed ring, loader ring and play button inside the circle.
            clipToOutline = true
            outlineProvider = bubbleOutlineProvider
        }

        mediaContainer = FrameLayout(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            clipToOutline = true
            outlineProvider = bubbleOutlineProvider
        }

        loadingView = LoaderProgressBar(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }

        imageView = ImageView(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Light grey backdrop shown until the Glide thumbnail is drawn into the view.
            setBackgroundColor(0xfff0f0f0.toInt())
        }

        // Stays hidden until setContentViewed swaps it in for the loader ring.
        contentViewedIndicator = LoaderViewedIndicator(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            visibility = GONE // Inicialmente invisible
        }

        videoCoverView = TextureView(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Not clickable or focusable, so it never takes clicks or focus from the bubble.
            isClickable = false
            isFocusable = false
            // Stays GONE until checkAndStartVideoIfNeeded receives a grant.
            visibility = GONE
        }

        labelView = TextView(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            // At most two lines with end ellipsis; its maximum width is set in setupUI and
            // tightened in onMeasure.
            maxLines = 2
            textAlignment = TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LayoutParams(
                LayoutParams.MATCH_CONSTRAINT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = bubbleContentLayout.id
                endToEnd = bubbleContentLayout.id
                // Sits below the circle, aligned to its start and end, 6 dp lower.
                topToBottom = bubbleContentLayout.id
                setMargins(0, 6.getDp(), 0, 0)
            }
        }

        playButtonView = ImageView(context).apply {
            id = View.generateViewId() + REACT_ID_SUFFIX
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_join_play_arrow))
            layoutParams = FrameLayout.LayoutParams(
                33.getDp(),
                33.getDp(),
                Gravity.CENTER
            )
        }

        // Targets only scaleX and scaleY, so start() animates from the current scale to 0.95.
        scaleDown = ObjectAnimator.ofPropertyValuesHolder(
            bubbleContentLayout,
            PropertyValuesHolder.ofFloat("scaleX", 0.95f),
            PropertyValuesHolder.ofFloat("scaleY", 0.95f)
        ).apply {
            repeatCount = 1
            duration = 50
            repeatMode = ValueAnimator.REVERSE
        }

        scaleImageDown = ObjectAnimator.ofPropertyValuesHolder(
            imageView,
            PropertyValuesHolder.ofFloat("scaleX", 0.95f),
            PropertyValuesHolder.ofFloat("scaleY", 0.95f)
        ).apply {
            repeatCount = 1
            duration = 50
            repeatMode = ValueAnimator.REVERSE
        }
        id = View.generateViewId() + REACT_ID_SUFFIX

        // Add order sets drawing order: the viewed ring is at the back, media above it, the loader
        // ring over the media, and the play button on top. Inside the media container the
        // TextureView covers the image.
        addView(bubbleContentLayout)
        bubbleContentLayout.addView(contentViewedIndicator)
        bubbleContentLayout.addView(mediaContainer)
        mediaContainer.addView(imageView)
        mediaContainer.addView(videoCoverView)
        bubbleContentLayout.addView(loadingView)
        bubbleContentLayout.addView(playButtonView)
        addView(labelView)

        // Every child is hidden from accessibility; setupUI exposes only bubbleContentLayout, so a
        // screen reader meets one button node.
        loadingView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        contentViewedIndicator.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        imageView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        videoCoverView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        playButtonView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        labelView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // The controller receives the TextureView's surface lifecycle, which it needs before it
        // can render into it.
        videoCoverView.surfaceTextureListener = videoController
    }

    /**
     * Overrides the reported class name with Button, so screen readers announce the node as a
     * button with the given label.
     */
    private fun asAccessibleButton(view: View, label: String) {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        view.contentDescription = label
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        })
    }

    /**
     * Insets the media container by two stroke widths on each side when a loader ring is set. For
     * a 216 px bubble and a 9 px stroke, strokeOffset is 18 and the container becomes 216 − 36 =
     * 180 px square and centered. This relies on setupUI having already set a pixel width on the
     * content layout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val strokeOffset = (strokeWidth.toInt() * 2)
        imageView.setPadding(0, 0, 0, 0)

        val newLayoutParams = mediaContainer.layoutParams as FrameLayout.LayoutParams

        val oldWidth = newLayoutParams.width
        val oldHeight = newLayoutParams.height
        val oldGravity = newLayoutParams.gravity

        if (strokeWidth > 0) {
            val parentWidth = (bubbleContentLayout.layoutParams as LayoutParams).width
            val newDimension = (parentWidth - (strokeOffset * 2)).coerceAtLeast(0)

            newLayoutParams.width = newDimension
            newLayoutParams.height = newDimension
            newLayoutParams.gravity = Gravity.CENTER
        } else {
            newLayoutParams.width = LayoutParams.MATCH_PARENT
            newLayoutParams.height = LayoutParams.MATCH_PARENT
            newLayoutParams.gravity = Gravity.NO_GRAVITY
        }

        // Reassigning layoutParams requests a new layout, so it is done only on change to avoid
        // re-triggering layout from inside measure.
        if (newLayoutParams.width != oldWidth ||
            newLayoutParams.height != oldHeight ||
            newLayoutParams.gravity != oldGravity
        ) {
            mediaContainer.layoutParams = newLayoutParams
        }

        val paramsLabel = (labelView.layoutParams as LayoutParams)
        // The label is kept within the circle's width minus one strokeOffset, e.g. 216 − 18 = 198
        // px.
        paramsLabel.matchConstraintMaxWidth = (bubbleContentLayout.layoutParams as LayoutParams).width - strokeOffset
        loadingView.strokeWidth = strokeWidth

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cacheamos el widgetId al attach para evitar recorridos repetidos por la jerarquía
        cachedWidgetId = getWidgetInstanceId()
        // Resumes a pulse paused by onDetachedFromWindow, and reapplies the video crop now that
        // the view may have a size.
        animator?.resume()
        reapplyVideoTransformIfPossible()
    }

    /**
     * Layout may change the media container's size, which the center-crop transform depends on.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        reapplyVideoTransformIfPossible()
    }

    /**
     * Expects to be called before measuring, since onMeasure reads the pixel sizes set here. The
     * image is always loaded first. A video URL is then only staged, and if none is staged the
     * image is loaded again after hideVideoCover.
     */
    fun setupUI(data: TriggerValue, bubbleConfiguration: BubbleConfiguration, thumbnailReady: () -> Unit) {
        val layoutParams = bubbleContentLayout.layoutParams as LayoutParams
        // thumbViewSize is in dp and is converted to pixels for both width and height, keeping the
        // bubble square.
        layoutParams.width = bubbleConfiguration.thumbViewSize.getDp()
        layoutParams.height = bubbleConfiguration.thumbViewSize.getDp()

        val layoutParamsLabel = labelView.layoutParams as LayoutParams
        layoutParamsLabel.matchConstraintMaxWidth = bubbleConfiguration.thumbViewSize.getDp()

        // loaderWidth is converted from dp to pixels so onMeasure and the loader ring use the same
        // unit.
        strokeWidth = bubbleConfiguration.loaderWidth.getDp().toFloat()

        // Without configured loader colors, the same two-color gradient as the LoaderProgressBar
        // default is used.
        loadingView.colors = bubbleConfiguration.loaderColors ?: intArrayOf("#D9222D".toColorInt(), "#FFA800".toColorInt())
        contentViewedIndicator.updateColor(bubbleConfiguration.storyViewedIndicatorColor)
        // A null showPlayButton counts as true.
        val showButton = bubbleConfiguration.showPlayButton ?: true
        playButtonView.isVisible = showButton

        // Only "outline", "minimalist" and "fill" change the icon; a null or unknown name keeps
        // the current drawable.
        if (bubbleConfiguration.playIcon != null) {
            when(bubbleConfiguration.playIcon) {
                "outline" -> {
                    playButtonView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_join_play_outline))
                }
                "minimalist" -> {
                    playButtonView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_join_play_arrow))
                }
                "fill" -> {
                    playButtonView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_join_play_filled))
                }
                else -> {
                    // Do Nothing
                }
            }
        }
        labelView.isVisible = bubbleConfiguration.showLabel

        // Label text, color, size and bold typeface are applied only when the label is shown.
        if (bubbleConfiguration.showLabel) {
            labelView.setTextColor(bubbleConfiguration.labelColor)
            labelView.text = data.label
            labelView.textSize = bubbleConfiguration.labelFontSize
            val typeface = Typeface.create(bubbleConfiguration.labelFont, Typeface.BOLD)
            labelView.setTypeface(typeface, Typeface.BOLD)
        }

        // Construir el contentDescription del bubble para a11y
        val labelTextForA11y = if (bubbleConfiguration.showLabel && data.label.isNotBlank()) {
            data.label.trim()
        } else null

        // For example, a visible label " Summer " yields "Summer – " followed by the watch-video
        // string; a hidden or blank label yields the watch-video string alone.
        val bubbleContentDescription = if (labelTextForA11y != null) {
            labelTextForA11y + " – " + context.getString(R.string.str_join_watch_video)
        } else {
            context.getString(R.string.str_join_watch_video)
        }

        asAccessibleButton(bubbleContentLayout, bubbleContentDescription)

        // The thumbnail loaders return without loading when this is null, destroyed or finishing.
        val activity = context.getActivity()
        // Cancels any running fade and restores a fully opaque image before loading. It takes the
        // video-thumbnail path for mp4 covers or video URLs and the plain image path otherwise,
        // and is also handed to showVideoCover as the error fallback.
        val loadDefaultImage = {
            imageView.animate().cancel()
            imageView.visibility = View.VISIBLE
            imageView.alpha = 1f

            if (data.coverType.equals("mp4", ignoreCase = true) || data.thumbnail.isVideoUrl()) {
                loadThumbnailFromVideoUrl(activity, data.thumbnail, data.lastPublishDate, thumbnailReady)
            } else {
                loadThumbnailImage(activity, data, thumbnailReady)
            }
        }

        loadDefaultImage()

        // Stored before any transform pass so reapplyVideoTransformIfPossible picks up this item's
        // crop.
        cropCss = data.cropCss
        val shouldLoadVideo = data.coverType.equals("mp4", ignoreCase = true)
            || data.thumbnail.isVideoUrl()
        // showVideoCover runs only when the cover is a video; a false result from either side
        // falls through to the image-only path.
        val hasVideoLoaded = shouldLoadVideo && showVideoCover(data.thumbnail, thumbnailReady, loadDefaultImage)
        if (!hasVideoLoaded) {
            hideVideoCover()
            loadDefaultImage()
        }
    }

    /**
     * Returns true once the URL and callbacks are staged; playback itself waits for
     * checkAndStartVideoIfNeeded. Any active video is stopped first, so this bubble gives up its
     * grant before re-staging.
     */
    private fun showVideoCover(videoUrl: String?, onThumbnailReady: () -> Unit, onVideoError: () -> Unit): Boolean {
        if (videoUrl.isNullOrBlank()) {
            hideVideoCover()
            return false
        }
        return try {
            stopVideoIfNeeded()
            hasVideoCover = true
            // Ocultamos preventivamente la TextureView hasta que el video empiece a reproducirse
            isVideoActive = false
            videoCoverView.visibility = View.GONE
            resetVideoState()
            pendingVideoUrl = videoUrl
            pendingThumbnailReady = onThumbnailReady
            pendingVideoError = onVideoError
            true
        } catch (e: Exception) {
            hideVideoCover()
            onVideoError()
            false
        }
    }

    private fun hideVideoCover() {
        // stopVideoIfNeeded needs a widget id to release the grant, so it is called only when one
        // is cached.
        if (cachedWidgetId != null) stopVideoIfNeeded()
        hasVideoCover = false
        videoCoverView.visibility = View.GONE
        resetVideoState()
        pendingVideoUrl = null
        pendingThumbnailReady = null
        pendingVideoError = null
        // Clears crop and staged state, so a later setupUI has to stage a video again.
        cropCss = null
        pauseVideoPlayer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The grant is released while the widget id is still cached, because stopVideoIfNeeded
        // needs it; the id is cleared afterwards. The player is then fully released, not just
        // paused.
        if (cachedWidgetId != null) stopVideoIfNeeded()
        cachedWidgetId = null
        animator?.pause()
        releaseVideoPlayer()
    }

    private fun loadThumbnailImage(
        activity: Activity?,
        data: TriggerValue,
        thumbnailReady: () -> Unit
    ) {
        // Returns without calling thumbnailReady when there is no usable activity.
        if (activity == null || activity.isDestroyed || activity.isFinishing) return

        try {
            // Appending "?t=" plus lastPublishDate gives each publish date its own URL, e.g.
            // "a.jpg" with 42 becomes "a.jpg?t=42", so Glide does not reuse an image cached for an
            // older one. The application context keeps the request off the activity's lifecycle.
            Glide.with(activity.applicationContext).load(data.thumbnail + "?t=" + data.lastPublishDate)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Failure also reports readiness, so callers are not left waiting;
                        // returning false lets Glide handle the target as usual.
                        thumbnailReady()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }
                })
                .circleCrop()
                .into(imageView)
        } catch (e: Exception) {
            // Manejo de error
            thumbnailReady()
        }
    }

    private fun loadThumbnailFromVideoUrl(
        activity: Activity?,
        videoUrl: String,
        lastPublishDate: Long,
        thumbnailReady: () -> Unit
    ) {
        // A blank URL also returns early without calling thumbnailReady.
        if (activity == null || activity.isDestroyed || activity.isFinishing || videoUrl.isBlank()) return
        // The still image comes from a URL derived from the video URL, with the same publish-date
        // suffix and circle crop as loadThumbnailImage.
        val videoThumbnailUrl = videoUrl.getThumbnailFromVideoUrl()

        try {
            Glide.with(activity.applicationContext)
                .load("$videoThumbnailUrl?t=$lastPublishDate")
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        thumbnailReady()
                        return false
                    }
                })
                .circleCrop()
                .into(imageView)
        } catch (e: Exception) {
            thumbnailReady()
        }
    }

    /**
     * Does nothing when no URL is staged.
     */
    private fun startVideoPlaybackIfReady() { pendingVideoUrl?.let(videoController::prepare) }
    /**
     * Skipped until the media container has been measured. The view is first resized for a center
     * crop of the last known video size, then the crop CSS matrix is applied on top.
     */
    private fun reapplyVideoTransformIfPossible() {
        if (mediaContainer.width <= 0 || mediaContainer.height <= 0) return
        VideoTransformUtils.applyCenterCropByResizingView(
            videoCoverView,
            lastVideoWidth,
            lastVideoHeight,
            mediaContainer.width,
            mediaContainer.height
        )
        VideoTransformUtils.applyCropCssOnly(videoCoverView, cropCss, videoTransformMatrix, scratchCssMatrix)
    }

    /**
     * Starts only when a URL is staged, this bubble isn't already active, no transition block is
     * in force and a widget id is found. On a grant the TextureView is shown while the image is
     * reset to fully visible, so the image stays in view until the first frame fades it out.
     */
    override fun checkAndStartVideoIfNeeded() {
        if (!hasVideoCover || pendingVideoUrl.isNullOrBlank()) return
        if (isVideoActive) return                                                // Ya está activo

        if (isVideoStartBlocked()) {
            return
        }

        val widgetId = cachedWidgetId ?: getWidgetInstanceId() ?: return
        // VideoCoverManager decides, per widget id, which bubble may play; a denial leaves
        // everything staged for a later call.
        val granted = VideoCoverManager.requestVideoStart(this, widgetId)
        if (granted) {
            isVideoActive    = true
            videoCoverView.visibility = View.VISIBLE
            resetVideoState()
            startVideoPlaybackIfReady()
        }
    }

    override fun stopVideoIfNeeded() {
        // No pausar aquí si no estamos activos (evita llamadas redundantes)
        if (!isVideoActive) return
        val widgetId = cachedWidgetId ?: getWidgetInstanceId() ?: return
        isVideoActive = false
        // Releases under the same widget id that was used in requestVideoStart.
        VideoCoverManager.releaseVideo(this, widgetId)
        pauseVideoPlayer()

        // Ocultamos la TextureView inmediatamente para dejar visible la imagen del bubble.
        videoCoverView.visibility = View.GONE

        // Forzar el reset del estado inmediatamente visual
        resetVideoState()
    }

    /**
     * Setting 0 lifts the block at once instead of waiting out the 800 ms window.
     */
    override fun unblockVideoStartAfterPlayerDismiss() {
        blockVideoStartUntilMs = 0L
    }

    /**
     * True only while a non-blank URL is staged, whether or not it is playing.
     */
    override fun hasVideoCover(): Boolean = hasVideoCover && !pendingVideoUrl.isNullOrBlank()

    // Método optimizado: usa cache para evitar recorrer la jerarquía de vistas repetidamente
    private fun getWidgetInstanceId(): String? {
        // Si ya tenemos el ID cacheado, lo devolvemos inmediatamente
        cachedWidgetId?.let { return it }

        // Walks up the ancestors to the first BaseTriggerView and caches its widgetInstanceId;
        // outside such a parent it returns null, and the video never starts.
        var p: ViewParent? = parent
        while (p != null) {
            if (p is BaseTriggerView) {
                cachedWidgetId = p.widgetInstanceId
                return cachedWidgetId
            }
            p = p.parent
        }
        return null
    }

    private fun handleVideoError() {
        // The callback is read first because hideVideoCover clears pendingVideoError.
        val errorCallback = pendingVideoError
        hideVideoCover()
        errorCallback?.invoke()
    }

    /**
     * Stops playback but keeps the player; releaseVideoPlayer, used on detach, disposes of it.
     */
    private fun pauseVideoPlayer() = videoController.stop()
    private fun releaseVideoPlayer() = videoController.releasePlayer()
    private fun fadeOutImagePlaceholder() {
        // Skips the fade when the image is already hidden or transparent, so repeated first-frame
        // and playback-started callbacks start it only once.
        if (imageView.visibility != View.VISIBLE || imageView.alpha == 0f) return

        imageView.animate()
            .alpha(0f)
            .withEndAction {
                // 1. Ocultar la vista
                imageView.visibility = View.GONE

                // 2. CRÍTICO: Resetear alpha a 1f para que esté listo para el siguiente ciclo
                imageView.alpha = 1f
            }
            .start()
    }
    /**
     * Clears both playback flags and brings the image back at full opacity, so the next cycle
     * fades again only after a new first frame.
     */
    private fun resetVideoState() {
        isFirstFrameRendered = false
        isVideoPlaying = false
        imageView.animate().cancel()
        imageView.visibility = View.VISIBLE
        imageView.alpha = 1f
    }

    /**
     * Prepara la imagen del bubble para una transición.
     * Detiene cualquier video en reproducción y oculta la TextureView.
     * Muestra el ImageView para que se vea durante la transición.
     * Bloquea temporalmente el inicio del video.
     */
    internal fun prepareCoverImageForTransition() {
        // Bloquear inicio de video PRIMERO para evitar que se reactive durante el setup
        blockVideoStartForTransition()

        // Mostrar el ImageView inmediatamente (estará detrás del videoCoverView)
        imageView.animate().cancel()
        imageView.visibility = VISIBLE
        imageView.alpha = 1f

        // The stop and hide run only when a cover is staged; the image has already been made
        // visible above regardless.
        if (hasVideoCover) {
            stopVideoIfNeeded()
            // Ocultar la TextureView para que el ImageView sea visible
            videoCoverView.visibility = View.GONE
        }
    }

    /**
     * Bloquea el inicio/reanudación del video durante un tiempo limitado,
     * o hasta que se llame a unblockVideoStartAfterPlayerDismiss.
     */
    private fun blockVideoStartForTransition() {
        // Timeout de seguridad de 800ms
        blockVideoStartUntilMs = SystemClock.elapsedRealtime() + COVER_TRANSITION_BLOCK_MS
    }

    private fun isVideoStartBlocked(): Boolean {
        // Strict comparison: with elapsedRealtime at 10000 and the block set then, starts are
        // refused until it reaches 10800.
        return SystemClock.elapsedRealtime() < blockVideoStartUntilMs
    }

    /**
     * The bubble is disabled so it cannot be tapped again; no method in this class sets it back to
     * enabled.
     */
    fun clickAnimation() {
        isEnabled = false
        scaleDown.start()
        scaleImageDown.start()
        // The ring spins while the player opens; stopLoading() ends it.
        startLoading()
    }

    /**
     * The viewed ring spins along only when it is the one shown.
     */
    private fun startLoading() {
        loadingView.start()
        if (contentViewedIndicator.visibility == View.VISIBLE) {
            contentViewedIndicator.start()
        }
    }

    fun stopLoading() {
        loadingView.stop()
        if (contentViewedIndicator.visibility == View.VISIBLE) {
            contentViewedIndicator.stop()
        }
    }

    /**
     * The two rings swap visibility; INVISIBLE keeps the loader in layout, so both occupy the same
     * space.
     */
    fun setContentViewed() {
        contentViewedIndicator.visibility = View.VISIBLE
        loadingView.visibility = View.INVISIBLE
    }

    fun clearContentViewed() {
        contentViewedIndicator.visibility = View.INVISIBLE
        loadingView.visibility = View.VISIBLE
    }

    /**
     * The previous pulse is cancelled so pulses do not stack. The scale of bubbleContentLayout,
     * which the pulse animates, is reset. Types other than PULSE simply stop the
     * animation.
     */
    fun startAnimation(type: AnimationType) {
        animator?.cancel()
        bubbleContentLayout.scaleX = 1f
        bubbleContentLayout.scaleY = 1f
        // Only PULSE starts anything; any other type just leaves the animation stopped at full
        // scale.
        when(type) {
            AnimationType.PULSE -> startPulseAnimation()
            else -> {      }
        }
    }

    /**
     * Scales from 1 to 0.95 over 750 ms and back, forever, giving one full pulse every 1.5 s. It
     * is kept in animator so attach and detach can resume and pause it.
     */
    private fun startPulseAnimation() {
        val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(
            bubbleContentLayout,
            PropertyValuesHolder.ofFloat("scaleX", 1f, 0.95f),
            PropertyValuesHolder.ofFloat("scaleY", 1f, 0.95f),
        ).apply {
            duration = 750
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
        scaleAnimator.start()
        animator = scaleAnimator
    }

}
