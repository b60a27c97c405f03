package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverio.androidsdk.R
import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.VerticalPlayerVideoSizing
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.StoryPageVisualState
import com.telverio.androidsdk.internal.ui.StoryPosterRequestGuard
import com.telverio.androidsdk.internal.ui.StoryPosterRevealPolicy
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyKeyboardController
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionCanvasCoordinator
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRenderer
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRendererHost
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionVisibilityState
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPlaybackState
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerPosterIdentity
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.model.posterIdentity
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One story page in the vertical player.
 *
 * Owns:
 *  - Poster image (shown until video's first frame renders)
 *  - ExoPlayer surface
 *  - Interaction canvas (reply / shopping / engage) positioned over the video
 *  - Top title overlay, bottom bar (time + preview time bar), loading indicator
 *  - Gesture handling on the player surface
 *  - Shopping overlay container
 */
@OptIn(UnstableApi::class)
internal class VerticalPlayerPageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    // Design-space size of the interaction canvas, in pixels.
    private val canvasWidthPx = VIEW_WIDTH_DEFAULT.getDp()
    /**
     * Both design values also serve as the unscaled layout size of playerView in FIT mode;
     * updateInteractionCanvasTransform and applyPlayerBounds divide the real bounds by them to get
     * one uniform scale factor.
     */
    private val canvasHeightPx = VIEW_HEIGHT_DEFAULT.getDp()

    // --- Modules ---

    private val pageLoaderController by lazy(LazyThreadSafetyMode.NONE) {
        // The controller gets the spinner and a 1000 ms delay; it is reset when bind sees a new
        // story and on detach, and re-evaluated from updatePlayback and updateLoaderOwnership with
        // the current page flag.
        VerticalPlayerPageLoaderController(this, pageLoader, PAGE_LOADER_DELAY_MS)
    }

    /**
     * The isScrubbing and isFastForwarding lambdas read the fields each time they are called, so
     * the controller always sees the page's current values rather than the values at creation;
     * touches reach it through the listener set in init.
     */
    private val gestureController: VerticalPlayerVideoGestureController by lazy(LazyThreadSafetyMode.NONE) {
        VerticalPlayerVideoGestureController(
            host = this,
            onSingleTap = { handleSingleTap() },
            beginFastForward = { beginFastForward() },
            stopFastForward = { stopFastForward() },
            isScrubbing = { isScrubbing },
            isFastForwarding = { isFastForwarding },
        )
    }

    // --- Views ---

    internal val playerView by lazy(LazyThreadSafetyMode.NONE) {
        // The built-in media3 controls are turned off because this page draws its own bottom bar,
        // play overlay and scrub handling; the transparent shutter keeps the player from painting
        // an opaque block before the first frame.
        findViewById<PlayerView>(R.id.vertical_player_exo_view).apply {
            setUseController(false)
            setControllerAutoShow(false)
            setShutterBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Every view lookup is lazy with no locking, so it must first be touched on the main thread
     * and only after init has inflated the layout.
     */
    private val posterView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.vertical_player_poster) }
    private val pageLoader by lazy(LazyThreadSafetyMode.NONE) { findViewById<ProgressBar>(R.id.vertical_player_page_loader) }
    private val topGradientOverlay by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.vertical_player_top_gradient_overlay) }
    /**
     * The inflated size is replaced with the design canvas size, so interaction constraints are
     * laid out in design pixels; the on-screen size and position come only from the scale and
     * translation set in updateInteractionCanvasTransform.
     */
    private val interactionCanvas by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<ConstraintLayout>(R.id.vertical_player_interaction_canvas).apply {
            layoutParams = FrameLayout.LayoutParams(canvasWidthPx, canvasHeightPx)
            // Disable clipping so interaction views can extend beyond the canvas bounds.
            clipToPadding = false
            clipChildren = false
        }
    }
    private val playOverlay by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.vertical_player_play_overlay) }
    /**
     * Nothing creates this container until its first read (through shoppingOverlayContainer on the
     * renderer host); addView then appends it after the inflated children, so it draws above them,
     * and it starts GONE and ignores touches.
     */
    private val shoppingOverlay: FrameLayout by lazy(LazyThreadSafetyMode.NONE) {
        // Created in code, then appended on top of the inflated layout.
        FrameLayout(context).apply {
            visibility = GONE
            isClickable = false
            isFocusable = false
            clipChildren = false
            clipToPadding = false
            this@VerticalPlayerPageView.addView(this)
        }
    }
    /**
     * Shadow radius and offset go through getDp so they follow screen density like the other
     * sizes.
     */
    internal val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<TextView>(R.id.vertical_player_top_title).apply {
            setShadowLayer(5f.getDp(), 0f, 3f.getDp(), 0x52000000)
        }
    }
    internal val bottomBar by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.vertical_player_bottom_bar) }
    private val timeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.vertical_player_time) }
    private val fastForwardBadge by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.vertical_player_fast_forward_badge) }

    /**
     * Holds exactly the views added by setCustomActionButtons, in slot order, so the next call can
     * remove only those and refreshCustomButtonInsets can rebuild each one's params from its list
     * index.
     */
    private val customActionButtonViews = mutableListOf<View>()

    /**
     * The first read also forces previewFrameLayout, previewFrame and previewTimeBar; the lambda
     * lets the controller ask for the playback position whenever it needs it instead of receiving
     * a fixed value.
     */
    private val previewController by lazy(LazyThreadSafetyMode.NONE) {
        VerticalPlayerPagePreviewController(
            previewFrameLayout,
            previewFrame,
            previewTimeBar,
        ) { currentPlaybackPositionMs() }
    }
    /**
     * The shadow is applied once, when the frame is first looked up.
     */
    private val previewFrameLayout by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<FrameLayout>(R.id.vertical_player_preview_frame_layout).apply {
            applyVerticalPlayerPreviewShadow()
        }
    }
    private val previewFrame by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.vertical_player_preview_frame) }
    /**
     * The first read installs the scrub listener and preview wiring through
     * configurePreviewTimeBar, so scrubbing works only after something has touched this property,
     * such as updatePlayback or previewController.
     */
    private val previewTimeBar by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<PreviewTimeBar>(R.id.vertical_player_preview_time_bar).apply {
            configurePreviewTimeBar(this)
        }
    }

    // --- Binding state ---

    internal var listener: Listener? = null
    /**
     * Holds the previous story while bind compares the new story's id, content identity, URL and
     * clip range against it; it is overwritten only after those checks.
     */
    private var currentStory: VerticalPlayerStory? = null
    // Tracked apart from currentStory so poster changes on the same story still rebind media.
    private var mediaBoundForStoryId: String? = null
    /**
     * Cleared on detach so the next bind sees a poster change and loads the image again.
     */
    private var posterBoundForIdentity: VerticalPlayerPosterIdentity? = null
    /**
     * Each poster load takes a generation from beginRequest; the Glide callbacks act only when
     * completeRequest accepts that generation, and invalidate is called on blank posters and on
     * detach so late results from older loads are dropped.
     */
    private val posterRequestGuard = StoryPosterRequestGuard()
    /**
     * Collects first-frame, poster-loaded and reveal state from the player listener, the poster
     * callbacks and the bind or reveal resets; notifyVisualReadiness reads its revealDecision.
     */
    private val visualState = StoryPageVisualState()
    /**
     * Story id the interaction renderer last bound against.
     */
    private var interactionsBoundForStoryId: String? = null

    /**
     * Last state pushed by the host; it is the first position source in several places where the
     * live player is only a fallback, and the reverse in currentPlaybackPositionMs.
     */
    private var currentPlayback: VerticalPlayerPlaybackState? = null
    /**
     * Changed only through bindPlayer, which moves playerListener from the old player to the new
     * one.
     */
    internal var currentPlayer: Player? = null
    private var isCurrentPage = false
    private var currentHostMode: VerticalPlayerHostMode = VerticalPlayerHostMode.STANDALONE
    private var currentPresentationMode: VerticalPlayerPresentationMode =
        VerticalPlayerPresentationMode.EMBEDDED_TAB
    /**
     * Compared by equality in setViewportInsets and stored in the canvas snapshot, so equal insets
     * never trigger a relayout.
     */
    private var viewportInsets = VerticalPlayerViewportInsets()
    /**
     * Always zero or positive, because setTitleTopInset clamps it; it is added to the title's Y
     * translation.
     */
    private var titleTopInsetPx: Int = 0

    /**
     * Snapshot of the inputs that last produced a canvas transform; it is nulled on detach so the
     * first layout after reattach always recomputes.
     */
    private var lastAppliedCanvasInputs: CanvasLayoutInputs? = null

    /**
     * The -1 sentinels make the first positive measured size always count as a change; they are
     * reset to -1 on detach.
     */
    private var lastGeometryWidth: Int = -1
    private var lastGeometryHeight: Int = -1

    // --- Scrubbing / seeking ---

    private var lastScrubProgressSeconds = 0
    private var isScrubbing = false
    internal var isFastForwarding = false

    // --- Poster / loader state ---

    private var pendingHidePosterOnPlay = false
    // Set when the user explicitly taps to pause. Drives whether `playOverlay`
    // is visible, so pauses caused by loading or buffering don't show it.
    private var userPausedByTap = false
    /**
     * Flipped to true only in hidePoster, and required by updateInteractionVisibility, so
     * interactions stay hidden until the video is about to show; new media, a new player, reveal
     * prep and detach reset it.
     */
    private var videoStarted = false
    internal var wasPlayingBeforeBlockingInteraction = false
    /**
     * Lets stopFastForward pause again when the long press started on a paused video.
     */
    private var wasPlayingBeforeFastForward = false

    // --- Analytics state ---

    internal var isStoryFirstEngage = true

    // --- Reply keyboard ---

    private var boundSessionToken: Any? = null

    /**
     * The lambda reads the canvas scaleY each time it is called, so the controller follows scale
     * changes made by updateInteractionCanvasTransform; init attaches it and refresh runs after
     * every transform.
     */
    internal val replyKeyboardController by lazy {
        ReplyKeyboardController(this, ReplyKeyboardController.Mode.IME) { interactionCanvas.scaleY }
    }

    /**
     * Maps design-space positions onto the canvas using the design size and the display density,
     * and ends exposures when the page stops being current.
     */
    private val coordinator by lazy {
        InteractionCanvasCoordinator(
            interactionCanvas,
            canvasWidthPx,
            canvasHeightPx,
            resources.displayMetrics.density,
        )
    }

    /**
     * Host for the interaction renderer. Focused replies are positioned inline
     * on the shared interaction canvas.
     */
    private val replyRendererHost = object : InteractionRendererHost {
        // This initializer runs while the page view itself is being constructed, because the host
        // object is a plain field and not lazy.
        override val viewModel: JOINStoriesViewModel = JOINGraph.getViewModel(this@VerticalPlayerPageView.context)
        override val interactionFont: Nothing? = null
        override val replyBlurCornerRadiusPx: Float = 0f
        // Property getters, so the view lookups are not forced until the renderer actually asks
        // for them.
        override val context: Context get() = this@VerticalPlayerPageView.context
        override val canvas: ConstraintLayout get() = interactionCanvas
        override fun shoppingOverlayContainer(): ViewGroup = shoppingOverlay
        // Turns the viewport's left, top, width and height into Rect edges: left 0, top 100, width
        // 1080 and height 1700 give Rect(0, 100, 1080, 1800).
        override fun shoppingViewportBounds(): Rect = getPlayerViewportBounds().let {
            Rect(it.left, it.top, it.left + it.width, it.top + it.height)
        }
        override val callbacks = InteractionHostCallbacks(this@VerticalPlayerPageView)
        override val replyCancelText: CharSequence get() = context.getString(R.string.str_join_cancel)

        // Authored left and top may be null; the coordinator receives them as they are.
        override fun positionReplyInitial(view: ReplyView, interaction: ReplyInteraction) {
            // Place the reply at its authored position.
            coordinator.applyInteractionPosition(view, interaction.position?.left, interaction.position?.top)
        }
        // Clones the canvas's current constraints into the shared ConstraintSet first so the other
        // children keep theirs, then pins the reply between the start and end edges with a 32
        // design-dp inset on each side and sets its top to the authored top in canvas pixels.
        override fun positionReplyFocused(view: ReplyView, interaction: ReplyInteraction, renderedHeightPx: Int) {
            // Focused: full width with horizontal margins, at the interaction's Y.
            constraint.clone(interactionCanvas)
            val inset = coordinator.designWidthDpToCanvasPx(32f)
            constraint.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, inset)
            constraint.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, inset)
            constraint.connect(
                view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                coordinator.designHeightDpToCanvasPx(interaction.position?.top),
            )
            constraint.applyTo(interactionCanvas)
        }
    }
    /**
     * Created on first bind, clear or visibility update; all rendering goes through the host above
     * and the shared coordinator.
     */
    private val interactionRenderer: InteractionRenderer by lazy { InteractionRenderer(replyRendererHost, coordinator) }
    /**
     * One ConstraintSet is reused for every focused reply; clone overwrites its contents each
     * time, so nothing carries over between calls.
     */
    private val constraint = ConstraintSet()

    // --- ExoPlayer listener ---

    private val playerListener = object : Player.Listener {
        // Before the first frame, every state except ENDED re-shows the poster, so a rebuffer or
        // re-prepare never exposes an empty surface.
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Keep the poster up while idle, buffering or ready before the first frame arrives
            if (!visualState.firstFrameRendered &&
                (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_BUFFERING ||
                        playbackState == Player.STATE_READY)
            ) {
                showPosterUntilFirstFrame()
            }
        }

        // The surface texture is passed only when the video surface is a TextureView; any other
        // surface type reports null.
        override fun onRenderedFirstFrame() {
            val surface = playerView.videoSurfaceView as? TextureView
            visualState.onFirstFrameRendered(surface?.surfaceTexture)
            notifyVisualReadiness()
            // If the player is paused, the poster stays up and the fade waits for the next
            // onIsPlayingChanged(true).
            if (currentPlayer?.isPlaying == true) {
                hidePoster()
            } else {
                pendingHidePosterOnPlay = true
            }
        }

        // Because the flag is cleared as soon as playback starts, the overlay shown after a
        // tap-pause disappears when playback resumes from any source.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // A fresh play intent clears any user-pause flag from a prior tap-pause cycle.
            if (isPlaying) userPausedByTap = false
            playOverlay.isVisible = userPausedByTap
            // The poster fades only on a transition to playing, and only once a frame exists or is
            // pending.
            if (isPlaying && (visualState.firstFrameRendered || pendingHidePosterOnPlay)) {
                hidePoster()
                pendingHidePosterOnPlay = false
            }
        }
    }

    /**
     * Inflation must run before anything else here: the playerView lookup on the next line and
     * every lazy view depend on the inflated children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_vertical_player_page, this, true)
        playerView.setOnTouchListener { view, event -> gestureController.handle(view, event) }
        replyKeyboardController.attach()
    }

    /**
     * Stops positionViewAtCenter from posting more than one retry per view while its width is
     * still zero.
     */
    private val centerRetryPending = mutableSetOf<View>()

    /**
     * Prefers the live player's position, then the host's last reported position, then zero.
     */
    internal fun currentPlaybackPositionMs(): Long =
        currentPlayer?.currentPosition ?: currentPlayback?.positionMs ?: 0L

    // ══════════════════════════════════════════════════════════════════════
    // Analytics
    // ══════════════════════════════════════════════════════════════════════

    internal fun sendInteractionView(
        interactionId: String?,
        interactionType: String?,
        hasBeenBlocking: Boolean = false,
        alreadyCompleted: Boolean,
        engageType: String?,
        engageValue1: Any? = null,
        engageValue2: Any? = null,
        engageLabel: String? = null,
        engageUrl: String? = null,
    ) {
        // With no listener set, the event is dropped; every analytics helper below follows this
        // pattern.
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_INTERACTION_VIEW,
            mapOf(
                "interaction_id" to interactionId,
                "interaction_type" to interactionType,
                "interaction_has_been_blocking" to hasBeenBlocking,
                "interaction_is_already_completed" to alreadyCompleted,
                "interaction_engage_type" to engageType,
                "interaction_engage_value_1" to engageValue1,
                "interaction_engage_value_2" to engageValue2,
                "interaction_engage_label" to engageLabel,
                "interaction_engage_url" to engageUrl,
            ),
        )
    }

    /**
     * Adds the story-level first-engage flag from the page field next to the caller's own first
     * and completion flags.
     */
    internal fun sendInteractionEngage(
        interactionId: String?,
        interactionType: String?,
        hasBeenBlocking: Boolean = false,
        alreadyCompleted: Boolean = false,
        engageType: String?,
        engageValue1: Any? = null,
        engageValue2: Any? = null,
        engageLabel: String? = null,
        engageUrl: String? = null,
        isFirstEngage: Boolean,
        isCompletionEngage: Boolean,
    ) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_INTERACTION_ENGAGE,
            mapOf(
                "interaction_id" to interactionId,
                "interaction_type" to interactionType,
                "interaction_has_been_blocking" to hasBeenBlocking,
                "interaction_is_already_completed" to alreadyCompleted,
                "interaction_engage_type" to engageType,
                "interaction_engage_value_1" to engageValue1,
                "interaction_engage_value_2" to engageValue2,
                "interaction_engage_label" to engageLabel,
                "interaction_engage_url" to engageUrl,
                "interaction_is_first_engage" to isFirstEngage,
                "interaction_is_story_first_engage" to isStoryFirstEngage,
                "interaction_is_completion_engage" to isCompletionEngage,
            ),
        )
    }

    /**
     * The completion event carries engagingTime as given by the caller; it is not normalized here.
     */
    internal fun sendInteractionCompleted(
        interactionId: String?,
        interactionType: String?,
        hasBeenBlocking: Boolean = false,
        alreadyCompleted: Boolean = false,
        engageType: String?,
        engageValue1: Any? = null,
        engageValue2: Any? = null,
        engageLabel: String? = null,
        engageUrl: String? = null,
        isFirstEngage: Boolean = false,
        engagingTime: Long,
    ) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_INTERACTION_COMPLETED,
            mapOf(
                "interaction_id" to interactionId,
                "interaction_type" to interactionType,
                "interaction_has_been_blocking" to hasBeenBlocking,
                "interaction_is_already_completed" to alreadyCompleted,
                "interaction_engage_type" to engageType,
                "interaction_engage_value_1" to engageValue1,
                "interaction_engage_value_2" to engageValue2,
                "interaction_engage_label" to engageLabel,
                "interaction_engage_url" to engageUrl,
                "interaction_is_first_engage" to isFirstEngage,
                "interaction_is_story_first_engage" to isStoryFirstEngage,
                "interaction_engaging_time" to engagingTime,
            ),
        )
    }

    /** Sends the exit event only for an interaction that was viewed, then clears its view state. */
    internal fun sendInteractionExitIfViewed(
        viewed: Boolean,
        clearViewed: () -> Unit,
        resetFirstEngage: () -> Unit,
        interactionId: String?,
        interactionType: String?,
        hasBeenBlocking: Boolean = false,
        alreadyCompleted: Boolean,
        engageType: String?,
        engageValue1: Any? = null,
        engageValue2: Any? = null,
        engageLabel: String? = null,
        engageUrl: String? = null,
        viewingStartedAt: Long,
        engagingTime: Long,
        exitState: String?,
    ) {
        // Nothing is sent and neither callback runs when the interaction was never viewed, so
        // repeated exits stay silent.
        if (!viewed) return
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_INTERACTION_EXIT,
            mapOf(
                "interaction_id" to interactionId,
                "interaction_type" to interactionType,
                "interaction_has_been_blocking" to hasBeenBlocking,
                "interaction_is_already_completed" to alreadyCompleted,
                "interaction_engage_type" to engageType,
                "interaction_engage_value_1" to engageValue1,
                "interaction_engage_value_2" to engageValue2,
                "interaction_engage_label" to engageLabel,
                "interaction_engage_url" to engageUrl,
                "interaction_viewing_time" to interactionViewingTime(viewingStartedAt),
                "interaction_engaging_time" to engagingTime,
                "interaction_exit_state" to exitState,
            ),
        )
        // Viewed state is cleared and first-engage reset only after the event has gone to the
        // listener.
        clearViewed()
        resetFirstEngage()
    }

    internal fun sendInteractionError(
        interactionId: String?,
        interactionType: String?,
        hasBeenBlocking: Boolean = false,
        alreadyCompleted: Boolean,
        engageType: String?,
        engageValue1: Any? = null,
        engageValue2: Any? = null,
        code: Int,
        message: String?,
    ) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_INTERACTION_ERROR,
            mapOf(
                "interaction_id" to interactionId,
                "interaction_type" to interactionType,
                "interaction_has_been_blocking" to hasBeenBlocking,
                "interaction_is_already_completed" to alreadyCompleted,
                "interaction_engage_type" to engageType,
                "interaction_engage_value_1" to engageValue1,
                "interaction_engage_value_2" to engageValue2,
                "interaction_error_code" to code,
                "interaction_error_message" to message,
            ),
        )
    }

    /**
     * A start of zero means viewing never began and yields zero; otherwise the result is
     * wall-clock time since the start, so a start at 1,000,000 with now at 1,004,500 gives 4500.
     */
    internal fun interactionViewingTime(startedAt: Long): Long =
        if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    /** Values larger than the viewing time are treated as a start timestamp. */
    internal fun normalizeEngagingTime(engagingTime: Long, viewingTime: Long): Long {
        // Zero or negative yields zero, a value up to the viewing time passes through unchanged,
        // and a larger value is treated as a start time: engagingTime 1,000,000 with viewing time
        // 5000 and now 1,002,000 gives 2000, never below zero.
        if (engagingTime <= 0L) return 0L
        if (engagingTime <= viewingTime) return engagingTime
        return (System.currentTimeMillis() - engagingTime).coerceAtLeast(0L)
    }

    /**
     * The loaded, view and detail-view product events all send the same base payload and differ
     * only in the event type.
     */
    internal fun sendProductLoaded(interaction: ShoppingInteraction, product: ProductData) {
        listener?.onAnalyticsEvent(JOINTrackingEvent.EVENT_PRODUCT_LOADED, productBasePayload(interaction, product))
    }

    internal fun sendProductView(interaction: ShoppingInteraction, product: ProductData) {
        listener?.onAnalyticsEvent(JOINTrackingEvent.EVENT_PRODUCT_VIEW, productBasePayload(interaction, product))
    }

    internal fun sendProductDetailView(interaction: ShoppingInteraction, product: ProductData) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_PRODUCT_DETAILS_VIEW,
            productBasePayload(interaction, product),
        )
    }

    /**
     * Sends the product engage event, then the interaction engage event, and only afterwards
     * updates the view; both events therefore carry isFirstEngage as it was before this engage,
     * and engagingTime is stored as a timestamp, the kind of value normalizeEngagingTime later
     * treats as a start time.
     */
    internal fun sendProductEngage(shoppingView: ShoppingView, interaction: ShoppingInteraction, product: ProductData) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_PRODUCT_ENGAGE,
            productBasePayload(interaction, product) + mapOf(
                "product_variant" to product.variant,
                "product_engage_type" to product.engageType?.value,
                "product_engage_url" to product.engageURL,
                "product_engage_label" to product.engageLabel,
                "product_is_first_engage" to shoppingView.isFirstEngage,
                "product_is_completion_engage" to shoppingView.isCompletionEngage,
                "product_quantity" to product.quantity,
            ),
        )
        sendInteractionEngage(
            interactionId = interaction.id,
            interactionType = interaction.type,
            hasBeenBlocking = shoppingView.interactionHasBeenBlocking,
            alreadyCompleted = shoppingView.isCompletionEngage,
            engageType = product.engageType?.value,
            isFirstEngage = shoppingView.isFirstEngage,
            isCompletionEngage = shoppingView.isCompletionEngage,
        )
        shoppingView.state = InteractionState.ENGAGED
        shoppingView.engagingTime = System.currentTimeMillis()
        shoppingView.isFirstEngage = false
    }

    /**
     * product_price and product_base_price both carry product.price, while product_final_price
     * carries product.finalPrice.
     */
    private fun productBasePayload(interaction: ShoppingInteraction, product: ProductData): Map<String, Any?> =
        mapOf(
            "interaction_id" to interaction.id,
            "interaction_type" to interaction.type,
            "product_id" to product.id,
            "product_price" to product.price,
            "product_base_price" to product.price,
            "product_final_price" to product.finalPrice,
            "currency" to product.currency,
        )

    /**
     * The final price comes from the first variant only, so it is null when the variant list is
     * null or empty.
     */
    internal fun sendShoppingProductDetailsView(interaction: ShoppingInteraction, product: ShoppingProductData) {
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_PRODUCT_DETAILS_VIEW,
            mapOf(
                "interaction_id" to interaction.id,
                "interaction_type" to interaction.type,
                "product_id" to product.id,
                "product_price" to product.price?.value,
                "product_base_price" to product.price?.value,
                "product_final_price" to product.variants?.firstOrNull()?.price?.value,
                "currency" to product.price?.currency,
            ),
        )
    }

    /**
     * A variant matches when either its offerId or its own id equals the given id; for example,
     * "v2" matches a variant with id "v2" and offerId "o2", and "o2" is reported as
     * product_variant.
     */
    internal fun sendShoppingAddToCart(interaction: ShoppingInteraction, product: ShoppingProductData, offerId: String) {
        // The offer id may name either a variant's offer or the variant itself.
        val selectedVariant = product.variants?.firstOrNull { variant ->
            variant?.offerId == offerId || variant?.id == offerId
        }
        // Without a matching variant, the product's offerId is used, then the raw id; finalPrice
        // stays null in that case.
        val resolvedOfferId = selectedVariant?.offerId ?: product.offerId ?: offerId
        val finalPrice = selectedVariant?.price?.value
        listener?.onAnalyticsEvent(
            JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_CART,
            mapOf(
                "interaction_id" to interaction.id,
                "interaction_type" to interaction.type,
                "product_id" to product.id,
                "product_variant" to resolvedOfferId,
                "product_price" to product.price?.value,
                "product_base_price" to product.price?.value,
                "product_final_price" to finalPrice,
                "currency" to product.price?.currency,
            ),
        )
    }

    // ══════════════════════════════════════════════════════════════════════
    // Layout
    // ══════════════════════════════════════════════════════════════════════

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only a positive size that differs from the last one triggers the transform, and it runs
        // before super.onMeasure so the child size changes it makes apply in this same pass.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        if (w > 0 && h > 0 && (w != lastGeometryWidth || h != lastGeometryHeight)) {
            lastGeometryWidth = w
            lastGeometryHeight = h
            updateInteractionCanvasTransform(w, h)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Shows up to five custom buttons; a null entry keeps its slot with an invisible placeholder. */
    fun setCustomActionButtons(buttons: List<View?>) {
        // Previous buttons are always removed first, so an empty list clears all of them.
        customActionButtonViews.forEach { removeView(it) }
        customActionButtonViews.clear()
        if (buttons.isEmpty()) return
        // Only the first five entries are used; index 0 sits lowest and each later slot stacks one
        // button and one gap higher.
        buttons.take(5).forEachIndexed { index, buttonOrNull ->
            val button = buttonOrNull ?: View(context).apply { visibility = View.INVISIBLE }
            addView(button, customButtonLayoutParams(index))
            customActionButtonViews.add(button)
        }
    }

    /**
     * Sizes are scaled by the viewport height over the 693 dp reference height: with a scale of
     * 1.5 and 40.getDp() of 80, a button is 120 px and slot 1 sits 160.getDp()*1.5 + 1*(120 + gap)
     * above the viewport bottom.
     */
    private fun customButtonLayoutParams(
        index: Int,
        containerW: Int = width,
        containerH: Int = height,
    ): FrameLayout.LayoutParams {
        val viewport = getPlayerViewportBounds(containerW, containerH)
        val viewportHeight = viewport.height.toFloat()
        // Before layout the viewport height can be zero, and the scale then falls back to 1
        // instead of dividing by zero.
        val videoScale = if (viewportHeight > 0f) viewportHeight / REFERENCE_VIDEO_HEIGHT_DP.getDp() else 1f
        val buttonSizePx = (40.getDp() * videoScale).roundToInt()
        val buttonGapPx = (10.getDp() * videoScale).roundToInt()
        val bottomOffsetPx = (160.getDp() * videoScale).roundToInt()
        val endMarginPx = (12.getDp() * videoScale).roundToInt()
        // Space between the viewport and the container edges is added to the margins so buttons
        // anchor to the viewport's bottom-right corner: containerH 2000 with viewport top 100 and
        // height 1700 gives bottomGap 200.
        val bottomGap = (containerH - (viewport.top + viewport.height)).coerceAtLeast(0)
        val rightGap = (containerW - (viewport.left + viewport.width)).coerceAtLeast(0)
        return FrameLayout.LayoutParams(buttonSizePx, buttonSizePx).apply {
            // RIGHT is used rather than END, so buttons stay on the right edge in right-to-left
            // layouts too.
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            bottomMargin = bottomGap + bottomOffsetPx + index * (buttonSizePx + buttonGapPx)
            rightMargin = rightGap + endMarginPx
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Binding
    // ══════════════════════════════════════════════════════════════════════

    fun bind(
        story: VerticalPlayerStory,
        playbackState: VerticalPlayerPlaybackState?,
        hostMode: VerticalPlayerHostMode,
        presentationMode: VerticalPlayerPresentationMode,
        player: Player?,
        isCurrentPage: Boolean,
        listener: Listener,
        sessionToken: Any?,
        bindInteractionsNow: Boolean = true,
    ) {
        // On the first bind currentStory is null, so the id comparison, and each comparison below,
        // is made against null.
        val storyChanged = currentStory?.id != story.id
        // Poster changes on the same story still rebind media.
        val posterChanged = posterBoundForIdentity != story.posterIdentity
        // A new video (content identity, URL or clip range) resets the playback
        // visuals; title, interactions and poster changes do not.
        val mediaChanged =
            currentStory?.contentIdentity != story.contentIdentity ||
                currentStory?.videoUrl != story.videoUrl ||
                currentStory?.clipStartMs != story.clipStartMs ||
                currentStory?.clipEndMs != story.clipEndMs
        // Identity comparison, not equals, so only the same token object counts as the same
        // session.
        val sessionChanged = boundSessionToken !== sessionToken
        boundSessionToken = sessionToken

        // mediaBoundForStoryId being nulled on detach forces a media rebind on the next bind even
        // for the same story.
        val shouldBindMedia = mediaChanged ||
            mediaBoundForStoryId != story.id ||
            posterChanged

        // Rebind interactions on a new story, a new session, or when they were
        // not bound for this story yet.
        val shouldBindInteractions = storyChanged || sessionChanged ||
            interactionsBoundForStoryId != story.id

        // A brand-new binding gets the initial first-engage state.
        if (storyChanged) {
            isStoryFirstEngage = true
        }

        // Fields are stored before any visual work because the helpers called below read
        // currentStory, currentPresentationMode, currentPlayback and isCurrentPage.
        this.listener = listener
        currentHostMode = hostMode
        currentPresentationMode = presentationMode
        currentStory = story
        this.currentPlayback = playbackState
        this.isCurrentPage = isCurrentPage

        titleView.text = story.title
        // Poster scaling mirrors the video resize mode so the poster and the first frame line up
        // when the poster fades out.
        playerView.resizeMode = when (presentationMode.videoSizing) {
            VerticalPlayerVideoSizing.FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            VerticalPlayerVideoSizing.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        posterView.scaleType = when (presentationMode.videoSizing) {
            VerticalPlayerVideoSizing.FILL -> ImageView.ScaleType.CENTER_CROP
            VerticalPlayerVideoSizing.FIT -> ImageView.ScaleType.FIT_CENTER
        }
        // Corner radius is reapplied on every bind because presentation mode can change without a
        // story change.
        applyCornerRadius(presentationMode.playerBorderRadiusDp.getDp().toFloat())

        // This runs before bindPlayer, so stopFastForward still acts on the old player and
        // restores its speed and paused state before it is replaced.
        if (storyChanged) {
            stopFastForward()
            userPausedByTap = false
            pageLoaderController.reset()
        }

        // Only a new video resets first-frame tracking and the pending poster fade; a title or
        // poster change on the same video keeps them.
        if (mediaChanged) {
            visualState.onNewBinding()
            pendingHidePosterOnPlay = false
            videoStarted = false
        }

        // The poster and scrub preview reload, and both trackers are recorded so an identical bind
        // later skips this.
        if (shouldBindMedia) {
            configurePoster(story)
            configurePreview(story)
            mediaBoundForStoryId = story.id
            posterBoundForIdentity = story.posterIdentity
        }

        // Runs even when the player is unchanged; bindPlayer then only reassigns it to the
        // PlayerView.
        bindPlayer(player)

        if (shouldBindInteractions) {
            // When [bindInteractionsNow] is false, the previously bound
            // interactions stay and [interactionsBoundForStoryId] is left as is,
            // so a later call binds them.
            if (bindInteractionsNow) {
                bindInteractions(story.interactions)
                interactionsBoundForStoryId = story.id
            }
        }

        // If a frame already rendered and the host reports playback, the poster fades now instead
        // of waiting for a player callback that may not come again.
        if (player != null &&
            StoryPosterRevealPolicy.shouldHidePoster(
                visualState.firstFrameRendered,
                playbackState?.isPlaying == true,
            )
        ) {
            hidePoster()
        }

        // Readiness is reported before updatePlayback so the listener sees the state produced by
        // this bind; updatePlayback then refreshes loader, overlays and interaction visibility.
        notifyVisualReadiness()
        updatePlayback(playbackState)
    }

    /**
     * Equal insets return early; otherwise buttons are refreshed here as well, because the
     * transform exits early on zero size or an unchanged snapshot.
     */
    fun setViewportInsets(insets: VerticalPlayerViewportInsets) {
        if (viewportInsets == insets) return
        viewportInsets = insets
        updateInteractionCanvasTransform()
        refreshCustomButtonInsets()
    }

    /**
     * Rebuilds the custom button layout params for the current viewport.
     */
    private fun refreshCustomButtonInsets(containerW: Int = width, containerH: Int = height) {
        // Each button's new params come from its index in the list, keeping slot order.
        customActionButtonViews.forEachIndexed { index, button ->
            button.layoutParams = customButtonLayoutParams(index, containerW, containerH)
        }
    }

    /**
     * Sets the extra top inset applied to the title; negative values count as zero.
     */
    fun setTitleTopInset(insetPx: Int) {
        // Negative values clamp to zero, so -5 and 0 are stored the same and the second call
        // returns early.
        val safe = insetPx.coerceAtLeast(0)
        if (titleTopInsetPx == safe) return
        titleTopInsetPx = safe
        updateInteractionCanvasTransform()
    }

    /**
     * Duration falls back from the host to the story to zero: a state duration of 0 with a story
     * duration of 15000 gives 15000.
     */
    fun updatePlayback(state: VerticalPlayerPlaybackState?) {
        currentPlayback = state
        val duration = state?.durationMs?.takeIf { it > 0L }
            ?: currentStory?.durationMs
            ?: 0L
        // While scrubbing, duration and position are not pushed, so the thumb stays under the
        // user's finger.
        if (!isScrubbing) {
            previewTimeBar.setDuration(duration)
            previewTimeBar.setPosition(state?.positionMs ?: 0L)
        }
        // The buffered marker uses the host's buffered position as is.
        previewTimeBar.setPreviewLimit(state?.bufferedPositionMs ?: 0L)
        // The time label is shown only while scrubbing.
        timeView.isVisible = isScrubbing
        pageLoaderController.update(state, isCurrentPage)
        // The play overlay only shows after a user tap-pause.
        playOverlay.isVisible = userPausedByTap
        // Uses the host position, or zero without a state, to decide which interactions are
        // visible.
        updateInteractionVisibility(state?.positionMs ?: 0L)
        updateOverlayVisibility()
    }

    /**
     * Exposures end before the flag flips, and only when the page stops being current.
     */
    fun updateLoaderOwnership(isCurrentPage: Boolean) {
        if (!isCurrentPage) {
            endInteractionExposures()
        }
        this.isCurrentPage = isCurrentPage
        // Re-evaluate the loader from the latest playback state.
        pageLoaderController.update(currentPlayback, isCurrentPage)
    }

    // ══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════

    override fun onDetachedFromWindow() {
        // stopFastForward runs before bindPlayer(null) so the outgoing player gets its speed and
        // paused state back while it is still bound; bindPlayer then removes the listener.
        replyKeyboardController.clear()
        gestureController.release()
        pageLoaderController.reset()
        stopFastForward()
        bindPlayer(null)
        previewController.release()
        posterRequestGuard.invalidate()
        visualState.onDetached()
        posterView.animate().cancel()
        pendingHidePosterOnPlay = false
        videoStarted = false
        // Release the poster image.
        runCatching { Glide.with(this).clear(posterView) }
        posterView.setImageDrawable(null)
        // Reset layout caches so the next attach recomputes the canvas transform.
        lastAppliedCanvasInputs = null
        lastGeometryWidth = -1
        lastGeometryHeight = -1
        // Nulling both trackers makes the next bind reload the poster and preview even for the
        // same story.
        mediaBoundForStoryId = null
        posterBoundForIdentity = null
        // Also resets interactionsBoundForStoryId, so the next bind rebinds interactions.
        clearInteractions()
        super.onDetachedFromWindow()
    }

    /**
     * Resets reveal state without rebinding; the existing texture is kept only when this page's
     * player is still attached to the PlayerView and the texture is available, otherwise null is
     * passed.
     */
    fun prepareForVisualReveal() {
        val textureView = playerView.videoSurfaceView as? TextureView
        // Keep the current output only while this page's player still renders into it.
        val retainedOutput = textureView?.surfaceTexture?.takeIf {
            currentPlayer != null && playerView.player === currentPlayer && textureView.isAvailable
        }
        visualState.prepareForReveal(retainedOutput)
        pendingHidePosterOnPlay = false
        videoStarted = false
        posterView.animate().cancel()
        // A loaded poster is shown again at full opacity, and it is faded below only if a frame
        // already exists and the player is playing.
        if (visualState.posterLoaded) {
            posterView.alpha = 1f
            posterView.isVisible = true
        }
        if (visualState.firstFrameRendered && currentPlayer?.isPlaying == true) {
            hidePoster()
        }
        notifyVisualReadiness()
    }

    /**
     * Only CONTENT and LOADING_FALLBACK reach the listener; any other decision sends nothing.
     * Calls can repeat, so the listener may get the same callback more than once.
     */
    private fun notifyVisualReadiness() {
        when (visualState.revealDecision) {
            StoryPosterRevealPolicy.Decision.CONTENT -> listener?.onVisualReady()
            StoryPosterRevealPolicy.Decision.LOADING_FALLBACK -> listener?.onVisualFallbackRequired()
            else -> Unit
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Player binding
    // ══════════════════════════════════════════════════════════════════════

    private fun bindPlayer(player: Player?) {
        // The same player is still reassigned to the PlayerView, but the listener and reveal state
        // are left alone.
        if (currentPlayer === player) {
            playerView.player = player
            return
        }
        // The outgoing player returns to normal speed and stops calling back into this page before
        // the switch.
        currentPlayer?.setPlaybackSpeed(1f)
        currentPlayer?.removeListener(playerListener)
        // A player change always restarts reveal tracking with no retained surface and shows the
        // poster again if it has loaded.
        visualState.prepareForReveal()
        pendingHidePosterOnPlay = false
        videoStarted = false
        posterView.animate().cancel()
        if (visualState.posterLoaded) {
            posterView.alpha = 1f
            posterView.isVisible = true
        }
        currentPlayer = player
        player?.addListener(playerListener)
        playerView.player = player
    }

    // ══════════════════════════════════════════════════════════════════════
    // Poster
    // ══════════════════════════════════════════════════════════════════════

    private fun configurePoster(story: VerticalPlayerStory) {
        // Any running fade is cancelled and the previous image cleared before the new request, so
        // an old poster never shows under a new story.
        val posterUrl = story.posterUrl
        posterView.animate().cancel()
        visualState.onPosterRequestStarted()
        Glide.with(this).clear(posterView)
        posterView.setImageDrawable(null)

        // A blank URL invalidates the guard so callbacks from an earlier request are ignored,
        // hides the poster and reports it as unavailable at once.
        if (posterUrl.isBlank()) {
            posterRequestGuard.invalidate()
            posterView.animate().cancel()
            posterView.setImageDrawable(null)
            posterView.isVisible = false
            visualState.onPosterUnavailable()
            notifyVisualReadiness()
            return
        }

        // The generation is captured by both callbacks below and checked when their posted work
        // runs.
        val generation = posterRequestGuard.beginRequest()
        posterView.animate().cancel()
        posterView.alpha = 1f
        posterView.isVisible = true
        Glide.with(this)
            .load(posterUrl)
            .addListener(object : RequestListener<android.graphics.drawable.Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<android.graphics.drawable.Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Work is posted to the view's queue, and the guard is checked when it runs,
                    // so a newer configurePoster or a detach made in between makes this result
                    // stale.
                    post {
                        if (posterRequestGuard.completeRequest(generation)) {
                            visualState.onPosterUnavailable()
                            notifyVisualReadiness()
                        }
                    }
                    // Returning false lets Glide carry out its normal failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: android.graphics.drawable.Drawable,
                    model: Any,
                    target: Target<android.graphics.drawable.Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    post {
                        if (posterRequestGuard.completeRequest(generation)) {
                            visualState.onPosterLoaded()
                            notifyVisualReadiness()
                        }
                    }
                    return false  // let Glide set the resource on the view
                }
            })
            .into(posterView)
    }

    private fun configurePreview(story: VerticalPlayerStory) {
        previewController.bind(story)
    }

    /**
     * Does nothing without a story or when both the poster and thumbnail URLs are blank; otherwise
     * it cancels any fade in progress and shows the poster at full opacity.
     */
    private fun showPosterUntilFirstFrame() {
        val story = currentStory ?: return
        if (story.posterUrl.isBlank() && story.thumbnailUrl.isBlank()) return
        posterView.animate().cancel()
        posterView.alpha = 1f
        posterView.isVisible = true
    }

    /**
     * The first call after a reset marks the video as started and re-evaluates interaction
     * visibility, even when the poster is already hidden.
     */
    private fun hidePoster() {
        if (!videoStarted) {
            videoStarted = true
            updateInteractionVisibility(currentPlayback?.positionMs ?: currentPlayer?.currentPosition ?: 0L)
        }
        if (!posterView.isVisible) return
        // The poster fades out over 90 ms; the end action hides it and restores full opacity so a
        // later show only has to flip visibility.
        posterView.animate()
            .alpha(0f)
            .setDuration(POSTER_FADE_OUT_MS)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                posterView.isVisible = false
                posterView.alpha = 1f
            }
            .start()
    }

    // ══════════════════════════════════════════════════════════════════════
    // Interactions
    // ══════════════════════════════════════════════════════════════════════

    private fun bindInteractions(interactions: List<Interaction>) {
        interactionRenderer.bind(interactions)
    }

    /**
     * Clears any reply keyboard state first and then rebinds the current story's interactions;
     * without a story it does nothing.
     */
    fun reinitInteractions() {
        val story = currentStory ?: return
        replyKeyboardController.clear()
        bindInteractions(story.interactions)
        // Keep the tracker aligned so the next bind sees "already bound".
        interactionsBoundForStoryId = story.id
        // Re-applies the canvas transform.
        updateInteractionCanvasTransform()
    }

    /** Ends interaction exposures; no-op when no interactions are bound. */
    internal fun endInteractionExposures() {
        // The bound-story id serves as the sign that interactions are bound.
        if (interactionsBoundForStoryId != null) {
            coordinator.endExposures()
        }
    }

    /**
     * Interactions are visible only on the current page, when not scrubbing or fast-forwarding,
     * and after hidePoster has marked the video as started.
     */
    private fun updateInteractionVisibility(positionMs: Long) {
        interactionRenderer.updateVisibility(
            InteractionVisibilityState(
                positionMs,
                isCurrentPage && !isScrubbing && !isFastForwarding && videoStarted,
            ),
        )
    }

    /**
     * The title shows only when the mode allows it and no fast-forward is running; the top
     * gradient shows only in FIT mode outside fast-forward; the badge shows only during
     * fast-forward.
     */
    private fun updateOverlayVisibility() {
        val showHeader = !isFastForwarding && currentPresentationMode.showTitle
        titleView.isVisible = showHeader
        titleView.alpha = if (showHeader) 1f else 0f
        topGradientOverlay.isVisible =
            !isFastForwarding && currentPresentationMode.videoSizing == VerticalPlayerVideoSizing.FIT
        fastForwardBadge.isVisible = isFastForwarding
    }

    /**
     * The keyboard is cleared before the renderer so no reply keeps keyboard state for views being
     * removed.
     */
    private fun clearInteractions() {
        replyKeyboardController.clear()
        interactionRenderer.clear()
        interactionsBoundForStoryId = null
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tap / fast-forward
    // ══════════════════════════════════════════════════════════════════════

    private fun handleSingleTap() {
        // Records whether the player was playing before the tap goes to the host, so the overlay
        // appears only when the tap paused a playing video.
        userPausedByTap = currentPlayer?.isPlaying == true
        listener?.onSingleTap()
        playOverlay.isVisible = userPausedByTap
    }

    /**
     * Needs a player and no scrub or fast-forward already running; it plays at 2x, starts playback
     * if paused, and hides interactions through the new flag.
     */
    private fun beginFastForward() {
        val player = currentPlayer ?: return
        if (isScrubbing || isFastForwarding) return
        gestureController.markFastForwardStarted()
        isFastForwarding = true
        wasPlayingBeforeFastForward = player.isPlaying
        player.setPlaybackSpeed(FAST_FORWARD_SPEED)
        if (!player.isPlaying) player.play()
        updateInteractionVisibility(currentPlayback?.positionMs ?: player.currentPosition)
        updateOverlayVisibility()
    }

    /**
     * Does nothing unless a fast-forward is running; it restores normal speed, pauses again if the
     * video was paused before, and brings interactions and overlays back.
     */
    private fun stopFastForward() {
        if (!isFastForwarding) return
        val player = currentPlayer
        isFastForwarding = false
        player?.setPlaybackSpeed(1f)
        if (!wasPlayingBeforeFastForward) player?.pause()
        wasPlayingBeforeFastForward = false
        updateInteractionVisibility(currentPlayback?.positionMs ?: player?.currentPosition ?: 0L)
        updateOverlayVisibility()
    }

    // ══════════════════════════════════════════════════════════════════════
    // Scrub preview
    // ══════════════════════════════════════════════════════════════════════

    private fun centerFloatingPreviewElements() {
        // The preview frame and the time label are both centered along the time bar.
        positionViewAtCenter(previewFrameLayout)
        positionViewAtCenter(timeView)
    }

    private fun resetFloatingPreviewPosition() {
        centerFloatingPreviewElements()
    }

    /**
     * With either width still zero, a single retry per view is posted while attached; otherwise
     * the view is offset by half the leftover width, floored at zero: bar 1000 and view 180 give
     * 410, and a 1200-wide view gives 0.
     */
    private fun positionViewAtCenter(targetView: View) {
        if (targetView.width == 0 || previewTimeBar.width == 0) {
            if (targetView.isAttachedToWindow && centerRetryPending.add(targetView)) {
                targetView.post {
                    centerRetryPending.remove(targetView)
                    if (targetView.width != 0 && previewTimeBar.width != 0) {
                        positionViewAtCenter(targetView)
                    }
                }
            }
            return
        }
        val maxStartX = 0f
        val endX = (previewTimeBar.width - targetView.width).toFloat()
        targetView.translationX = ((maxStartX + endX) / 2f).coerceAtLeast(maxStartX)
    }

    /**
     * On Android 12 and later a RenderEffect blur is used; earlier versions use a software layer
     * with a BlurMaskFilter at twice the radius, and removing the blur undoes whichever was
     * applied.
     */
    internal fun View.setBlur(apply: Boolean, radius: Float = 10f) {
        if (apply) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRenderEffect(
                    android.graphics.RenderEffect.createBlurEffect(
                        radius, radius,
                        android.graphics.Shader.TileMode.CLAMP,
                    )
                )
            } else {
                val paint = android.graphics.Paint()
                paint.maskFilter = android.graphics.BlurMaskFilter(
                    radius * 2,
                    android.graphics.BlurMaskFilter.Blur.NORMAL,
                )
                setLayerType(View.LAYER_TYPE_SOFTWARE, paint)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRenderEffect(null)
            } else {
                setLayerType(View.LAYER_TYPE_NONE, null)
            }
        }
    }

    /**
     * Called from previewTimeBar's lazy initializer, so it works on the parameter; reading the
     * previewTimeBar property here would re-enter that unfinished initializer.
     */
    private fun configurePreviewTimeBar(previewTimeBar: PreviewTimeBar) {
        previewTimeBar.setPreviewFrameLayout(previewFrameLayout)
        previewTimeBar.setPreviewEnabled(true)
        previewTimeBar.setPreviewAnchorChangeListener {
            centerFloatingPreviewElements()
        }
        previewTimeBar.addOnScrubListener(object : PreviewTimeBar.OnScrubListener {
            // The scrub seeds from the host position, so releasing without moving seeks to the
            // current whole second: 12,750 ms becomes 12 and seeks to 12,000.
            override fun onScrubStart(previewBar: PreviewTimeBar) {
                isScrubbing = true
                listener?.onSeekStarted()
                playOverlay.isVisible = true
                timeView.isVisible = true
                val duration = currentPlayback?.durationMs?.takeIf { it > 0L }
                    ?: currentStory?.durationMs
                    ?: 0L
                val startPositionMs = currentPlayback?.positionMs ?: 0L
                lastScrubProgressSeconds = (startPositionMs / 1000L).toInt()
                updateDisplayedTime(startPositionMs, duration)
            }

            override fun onScrubMove(previewBar: PreviewTimeBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes are ignored; only user moves update the stored
                // second.
                if (!fromUser) return
                lastScrubProgressSeconds = progress
                val duration = currentPlayback?.durationMs?.takeIf { it > 0L }
                    ?: currentStory?.durationMs
                    ?: 0L
                // Progress is in whole seconds, so 7 displays as 7000 ms.
                updateDisplayedTime(progress * 1000L, duration)
            }

            override fun onScrubStop(previewBar: PreviewTimeBar) {
                val duration = currentPlayback?.durationMs?.takeIf { it > 0L }
                    ?: currentStory?.durationMs
                    ?: 0L
                // With an unknown duration no seek is sent, but onSeekFinished still fires;
                // scrubbing ends before updatePlayback so the bar takes host values again.
                if (duration > 0L) {
                    val nextPosition = (lastScrubProgressSeconds * 1000L).coerceIn(0L, duration)
                    listener?.onSeek(nextPosition)
                }
                listener?.onSeekFinished()
                isScrubbing = false
                resetFloatingPreviewPosition()
                updatePlayback(currentPlayback)
            }
        })
    }

    // ══════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════

    private fun updateDisplayedTime(positionMs: Long, durationMs: Long) {
        // The position is clamped to the duration when one is known, otherwise only to zero:
        // 20,000 against 15,000 shows 15,000.
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safePosition = if (safeDuration > 0L) positionMs.coerceIn(0L, safeDuration) else positionMs.coerceAtLeast(0L)
        timeView.text = VerticalPlayerTimeFormatter.formatStyled(safePosition, safeDuration, TIME_TOTAL_COLOR)
    }

    /**
     * The dp and sp sizes are given at the 693 dp reference video height and multiplied by
     * videoScale, while 375 by 667 is the design canvas for interactions.
     */
    companion object {
        private const val TITLE_TOP_OFFSET_DP = 8
        private const val TITLE_HORIZONTAL_INSET_DP = 60
        private const val TITLE_HEIGHT_DP = 40
        private const val TITLE_TEXT_SIZE_SP = 14f
        private const val TITLE_MAX_LINES = 2
        private const val TITLE_LINE_HEIGHT_MULTIPLIER = 1.2f
        private const val TITLE_VERTICAL_PADDING_DP = 8
        private const val REFERENCE_VIDEO_HEIGHT_DP = 693
        private const val PAGE_LOADER_DELAY_MS = 1000L
        private const val POSTER_FADE_OUT_MS = 90L
        private const val TOP_GRADIENT_HEIGHT_DP = 140
        private const val PLAY_OVERLAY_SIZE_DP = 120
        private const val PREVIEW_TIME_BAR_HEIGHT_DP = 32
        private const val PREVIEW_FRAME_WIDTH_DP = 90
        private const val PREVIEW_FRAME_HEIGHT_DP = 160
        private const val TIME_TEXT_SIZE_SP = 12f
        private const val TIME_TOTAL_COLOR = -0x555556
        private const val FAST_FORWARD_TEXT_SIZE_SP = 14f
        private const val VIEW_WIDTH_DEFAULT = 375.0
        private const val VIEW_HEIGHT_DEFAULT = 667.0
        private const val FAST_FORWARD_SPEED = 2f
    }

    /**
     * Defaults to the view's own size; onMeasure passes the measured size because width and height
     * are not updated yet at that point.
     */
    private fun updateInteractionCanvasTransform(
        containerW: Int = width,
        containerH: Int = height,
    ) {
        // Nothing is done before the view has a size.
        if (containerW == 0 || containerH == 0) return

        val snapshot = CanvasLayoutInputs(
            width = containerW,
            height = containerH,
            videoSizing = currentPresentationMode.videoSizing,
            insets = viewportInsets,
            titleTopInsetPx = titleTopInsetPx,
            nineSixteen = shouldUseNineSixteenPlayerFrame(),
            density = resources.displayMetrics.density,
            fontScale = resources.configuration.fontScale,
        )
        // An identical snapshot skips all the work below, which stops the layout-param changes
        // made here from triggering endless relayout.
        if (snapshot == lastAppliedCanvasInputs) return
        lastAppliedCanvasInputs = snapshot

        // Reposition the custom action buttons first.
        refreshCustomButtonInsets(containerW, containerH)

        // The interaction bounds are derived from the viewport bounds for the current sizing mode.
        val bounds = getPlayerViewportBounds(containerW, containerH)
        val interactionBounds = VerticalPlayerViewportCalculator
            .calculateInteractionBounds(bounds, currentPresentationMode.videoSizing)

        applyPlayerBounds(bounds)
        applyPosterBounds(bounds)
        applyTopGradientBounds(bounds)

        // Interaction coordinates are authored in a 375x667 dp canvas; scale it
        // uniformly to fit the interaction bounds.
        val scale = min(
            interactionBounds.width.toFloat() / canvasWidthPx,
            interactionBounds.height.toFloat() / canvasHeightPx,
        )
        interactionCanvas.pivotX = 0f
        interactionCanvas.pivotY = 0f
        interactionCanvas.scaleX = scale
        interactionCanvas.scaleY = scale
        interactionCanvas.translationX = interactionBounds.left.toFloat()
        interactionCanvas.translationY = interactionBounds.top.toFloat()

        // With a 1386 px viewport height and 693.getDp() equal to 1386, videoScale is 1.0, and
        // every size below follows it.
        val videoScale = bounds.height.toFloat() / REFERENCE_VIDEO_HEIGHT_DP.getDp()
        // The title keeps the configured horizontal inset on each side and never gets a negative
        // width.
        titleView.maxWidth = (bounds.width - (TITLE_HORIZONTAL_INSET_DP * 2).getDp()).coerceAtLeast(0)

        // The title sits at the viewport top plus the extra inset plus a scaled offset.
        titleView.translationY =
            bounds.top.toFloat() + titleTopInsetPx + (TITLE_TOP_OFFSET_DP.getDp() * videoScale)

        // Keep room for two title lines under font scaling.
        val scaledDensity = resources.displayMetrics.density * resources.configuration.fontScale
        // Text size includes font scale: 14 sp at density 3, font scale 1 and videoScale 1 is 42
        // px, giving a line height of 50 px.
        val titleTextSizePx = TITLE_TEXT_SIZE_SP * scaledDensity * videoScale
        val titleLineHeightPx =
            (titleTextSizePx * TITLE_LINE_HEIGHT_MULTIPLIER).roundToInt()
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSizePx)
        titleView.setLineSpacing(0f, TITLE_LINE_HEIGHT_MULTIPLIER)
        titleView.includeFontPadding = true
        // The height is the larger of the scaled 40 dp and two lines plus padding; with 40.getDp()
        // at 120 and 8.getDp() at 24 that is max(120, 124) = 124.
        val titleHeightPx = maxOf(
            (TITLE_HEIGHT_DP.getDp() * videoScale).roundToInt(),
            titleLineHeightPx * TITLE_MAX_LINES + TITLE_VERTICAL_PADDING_DP.getDp(),
        )
        val titleParams = titleView.layoutParams
        // Layout params are reassigned only when a value changes, because assigning them requests
        // a new layout; the same check guards every view below.
        if (titleParams.height != titleHeightPx) {
            titleParams.height = titleHeightPx
            titleView.layoutParams = titleParams
        }
        titleView.minHeight = titleHeightPx

        // Keep bottom bar aligned to player edges.
        val bottomParams = bottomBar.layoutParams
        if (bottomParams.width != bounds.width) {
            bottomParams.width = bounds.width
            bottomBar.layoutParams = bottomParams
        }
        bottomBar.translationX = bounds.left.toFloat()
        // Space below the viewport: containerH 2000, top 100 and height 1700 leave 200, so the bar
        // moves up 200 px.
        val bottomSafeAreaInsetPx = containerH - bounds.height - bounds.top
        bottomBar.translationY = -bottomSafeAreaInsetPx.coerceAtLeast(0).toFloat()

        // Scale preview controls together when video size changes.
        previewTimeBar.applyScale(videoScale)

        val timeBarHeightPx = (PREVIEW_TIME_BAR_HEIGHT_DP.getDp() * videoScale).roundToInt()
        val timeBarParams = previewTimeBar.layoutParams
        if (timeBarParams.height != timeBarHeightPx) {
            timeBarParams.height = timeBarHeightPx
            previewTimeBar.layoutParams = timeBarParams
        }

        val previewWidthPx = (PREVIEW_FRAME_WIDTH_DP.getDp() * videoScale).roundToInt()
        val previewHeightPx = (PREVIEW_FRAME_HEIGHT_DP.getDp() * videoScale).roundToInt()
        val previewParams = previewFrameLayout.layoutParams
        if (previewParams.width != previewWidthPx || previewParams.height != previewHeightPx) {
            previewParams.width = previewWidthPx
            previewParams.height = previewHeightPx
            previewFrameLayout.layoutParams = previewParams
        }

        // Scale scrubbing/fast-forward typography with video size.
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIME_TEXT_SIZE_SP * videoScale)
        fastForwardBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, FAST_FORWARD_TEXT_SIZE_SP * videoScale)

        // Keep center overlay icon centered over the video viewport.
        val playSizePx = (PLAY_OVERLAY_SIZE_DP.getDp() * videoScale).roundToInt()
        val playParams = playOverlay.layoutParams
        if (playParams.width != playSizePx || playParams.height != playSizePx) {
            playParams.width = playSizePx
            playParams.height = playSizePx
            playOverlay.layoutParams = playParams
        }
        playOverlay.translationX =
            bounds.left + (bounds.width / 2f) - containerW / 2f
        // Use viewport center so the play button stays on the video in fit mode.
        playOverlay.translationY =
            bounds.top + (bounds.height / 2f) - containerH / 2f

        // After the sizes change, the preview is re-centered and the reply keyboard layout
        // refreshed to match the new scale.
        resetFloatingPreviewPosition()
        replyKeyboardController.refresh()
    }

    /**
     * In FIT mode the player keeps the design size and is scaled uniformly from its top-left
     * corner; in FILL mode it takes the viewport size at scale 1.
     */
    private fun applyPlayerBounds(bounds: VerticalPlayerViewportBounds) {
        if (currentPresentationMode.videoSizing == VerticalPlayerVideoSizing.FIT) {
            val lp = playerView.layoutParams
            if (lp.width != canvasWidthPx || lp.height != canvasHeightPx) {
                lp.width = canvasWidthPx
                lp.height = canvasHeightPx
                playerView.layoutParams = lp
            }
            playerView.pivotX = 0f
            playerView.pivotY = 0f
            val scale = min(
                bounds.width.toFloat() / canvasWidthPx,
                bounds.height.toFloat() / canvasHeightPx,
            )
            playerView.scaleX = scale
            playerView.scaleY = scale
        } else {
            playerView.scaleX = 1f
            playerView.scaleY = 1f
            val params = playerView.layoutParams
            if (params.width != bounds.width || params.height != bounds.height) {
                params.width = bounds.width
                params.height = bounds.height
                playerView.layoutParams = params
            }
        }
        playerView.translationX = bounds.left.toFloat()
        playerView.translationY = bounds.top.toFloat()
    }

    private fun applyPosterBounds(bounds: VerticalPlayerViewportBounds) {
        val params = posterView.layoutParams
        if (params.width != bounds.width || params.height != bounds.height) {
            params.width = bounds.width
            params.height = bounds.height
            posterView.layoutParams = params
        }
        posterView.translationX = bounds.left.toFloat()
        posterView.translationY = bounds.top.toFloat()
    }

    private fun applyTopGradientBounds(bounds: VerticalPlayerViewportBounds) {
        // The gradient is capped at 140 dp or the viewport height, whichever is smaller.
        val height = min(TOP_GRADIENT_HEIGHT_DP.getDp(), bounds.height)
        val params = topGradientOverlay.layoutParams
        if (params.width != bounds.width || params.height != height) {
            params.width = bounds.width
            params.height = height
            topGradientOverlay.layoutParams = params
        }
        topGradientOverlay.translationX = bounds.left.toFloat()
        topGradientOverlay.translationY = bounds.top.toFloat()
    }

    /**
     * A positive radius clips both views to a rounded rectangle of their size when the outline is
     * built; zero or less turns clipping off and falls back to the background outline.
     */
    private fun applyCornerRadius(radiusPx: Float) {
        val radiusViews = listOf(playerView, posterView)
        radiusViews.forEach { view ->
            if (radiusPx <= 0f) {
                view.clipToOutline = false
                view.outlineProvider = ViewOutlineProvider.BACKGROUND
            } else {
                view.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                    }
                }
                view.clipToOutline = true
            }
        }
    }

    /**
     * Viewport bounds depend on the container size, sizing mode, insets and 9:16 frame choice, the
     * same inputs stored in the canvas snapshot.
     */
    private fun getPlayerViewportBounds(
        containerW: Int = width,
        containerH: Int = height,
    ) =
        VerticalPlayerViewportCalculator.calculate(
            containerW,
            containerH,
            currentPresentationMode.videoSizing,
            viewportInsets,
            shouldUseNineSixteenPlayerFrame(),
        )

    /**
     * The 9:16 choice is made from the current resources configuration.
     */
    private fun shouldUseNineSixteenPlayerFrame(): Boolean =
        VerticalPlayerLayoutPolicy.shouldUseNineSixteenPlayerFrame(resources.configuration)

    /** Inputs that determine the canvas transform; an unchanged snapshot skips the update. */
    private data class CanvasLayoutInputs(
        val width: Int,
        val height: Int,
        val videoSizing: VerticalPlayerVideoSizing,
        val insets: VerticalPlayerViewportInsets,
        val titleTopInsetPx: Int,
        val nineSixteen: Boolean,
        val density: Float,
        val fontScale: Float,
    )

    internal fun openUrl(rawHref: String) {
        if (rawHref.isBlank()) return
        val url = if (rawHref.contains("://")) rawHref else "https://$rawHref"
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
        try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {}
    }

    /**
     * Implemented by the host; bind replaces it on every call, and every analytics helper sends to
     * it.
     */
    interface Listener {
        fun onSingleTap()
        fun onSeek(positionMs: Long)
        /** Fires when a scrub begins. */
        fun onSeekStarted()
        /** Fires at scrub end (slider released). */
        fun onSeekFinished()
        /** Fires when the reveal policy reports that this page's content is ready. */
        fun onVisualReady()

        /** Fires when the reveal policy asks for the loading fallback. */
        fun onVisualFallbackRequired()
        /**
         * Receives every analytics event from this page with its key-value payload.
         */
        fun onAnalyticsEvent(event: JOINTrackingEvent, payload: Map<String, Any?>)

        /** Lets the host handle a content link; return true when handled. */
        fun onContentLinkClick(url: String): Boolean = false

        /** Lets the host add [offerId] to its cart and report the result; return true when handled. */
        fun onAddToCart(offerId: String, onResult: (Boolean) -> Unit): Boolean = false

        /**
         * Lets the host open its product page for [offerId]; return true when handled.
         */
        fun onShoppingRedirect(offerId: String): Boolean = false

        /**
         * Default no-op; hosts may override it.
         */
        fun seeToCart() {}
    }
}
