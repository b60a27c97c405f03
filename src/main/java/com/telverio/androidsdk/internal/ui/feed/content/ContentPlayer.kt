/*
 * Drives one story page of the feed player. bind() loads the story's poster, chapter progress,
 * interactions and mute state, and play(), pause() and stop() control an ExoPlayer that is either
 * handed over from the opening animation or created on first play. Player events come back through
 * playerListener, which reveals the video over the poster once a frame is drawn and reports
 * readiness, start and end to the FeedControllerListener. Taps step between chapters through
 * ChapterTimeline and move to the previous or next story at the edges. Interaction views call the
 * handle* methods, which hold the story for blocking interactions and turn each step into an
 * analytics payload. When its page is detached the page saves its chapter and position, may keep
 * its last frame as a bitmap, and returns the player to the pool.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import com.bumptech.glide.Glide
import com.telverio.androidsdk.FeedProgressConfiguration
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesPlayerEventType
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteraction
import com.telverio.androidsdk.internal.data.model.CtaInteractionData
import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.data.model.QuizzesInteraction
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingInteraction
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.media.JOINMediaFactory
import com.telverio.androidsdk.internal.media.PlayerMemoryPolicy
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.feed.FeedChapterRestorePolicy
import com.telverio.androidsdk.internal.ui.feed.FeedControllerListener
import com.telverio.androidsdk.internal.ui.feed.FeedFirstFrameRevealPolicy
import com.telverio.androidsdk.internal.ui.feed.FeedRetainedFramePolicy
import com.telverio.androidsdk.internal.ui.feed.content.chapter.ChapterDirection
import com.telverio.androidsdk.internal.ui.feed.content.chapter.ChapterTarget
import com.telverio.androidsdk.internal.ui.feed.content.chapter.ChapterTimeline
import com.telverio.androidsdk.internal.ui.feed.content.chapter.SegmentedProgressView
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.feed.model.toPlayableItem
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.cta.CtaView
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView
import com.telverio.androidsdk.internal.ui.interaction.quiz.QuizView
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionBindingCallbacks
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionCanvasCoordinator
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRenderer
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRendererHost
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionVisibilityState
import com.telverio.androidsdk.internal.ui.interaction.shopping.ProductData
import com.telverio.androidsdk.internal.ui.interaction.shopping.ShoppingView
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ShoppingBottomSheetView
import com.telverio.androidsdk.internal.ui.resolveStoryPosterUrl
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One page of the horizontal player: a story's video with its poster, the segmented chapter
 * progress, the interactions, and the close and mute controls. It is also the pager's item view,
 * so it fills the page itself.
 *
 * The page owns at most one ExoPlayer, taken from the opening lease or from [ExoPlayerPool], and
 * gives it back whenever it leaves the playback window.
 */
@OptIn(UnstableApi::class)
internal class ContentPlayer(context: Context) : ConstraintLayout(context) {
    // Private fields behind read-only properties: a var next to its setter would clash on the JVM.
    private var controllerListener: FeedControllerListener? = null
    private var analyticsListener: JOINStoriesAnalyticsListener? = null
    val feedListener: FeedControllerListener? get() = controllerListener
    val joinAnalyticsListener: JOINStoriesAnalyticsListener? get() = analyticsListener

    /**
     * Resolved on first use rather than in the constructor.
     */
    internal val viewModel: JOINStoriesViewModel by lazy { JOINGraph.getViewModel(context) }
    /**
     * Its mute setter writes the volume of the current player and the mute button's icon. The
     * value therefore persists across player swaps, and attachPlayer applies it to each new
     * player.
     */
    internal val playerController = PlayerController()

    /** Set while a blocking interaction (the shopping popup) holds the story paused. */
    var storyIsBlocked: Boolean = false

    private val textureView = TextureView(context).apply { id = generateViewId() }
    val coverImageView: ImageView = ImageView(context).apply {
        id = generateViewId()
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * Shows the bitmap captured when the page was detached. It sits above the poster, so a page
     * that comes back shows its last frame until revealVideo clears it.
     */
    private val retainedFrameView = ImageView(context).apply {
        id = generateViewId()
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private val tapView = View(context).apply { id = generateViewId() }
    private val interactionCanvas = ConstraintLayout(context).apply { id = generateViewId() }
    private val progressView = SegmentedProgressView(context)
    private val closeButton = ImageButton(context).apply {
        id = generateViewId()
        setImageResource(R.drawable.ic_join_feed_close)
        setBackgroundResource(R.drawable.bg_join_feed_control)
        contentDescription = context.getString(R.string.str_join_feed_close)
    }
    private val muteButton = ImageButton(context).apply {
        id = generateViewId()
        setBackgroundResource(R.drawable.bg_join_feed_control)
        contentDescription = context.getString(R.string.str_join_feed_mute)
    }
    /**
     * Built only when a shopping interaction first asks the renderer host for its overlay
     * container.
     */
    private val shoppingOverlay: FrameLayout by lazy { ShoppingOverlayFactory(context, this)() }

    private var story: FeedValue? = null
    private var configuration: PlayerConfiguration? = null
    /**
     * Shared limit on how many pages keep a captured frame. retain() hands it a callback that
     * clears this page's frame when the page is evicted.
     */
    private var retainedFrameBudget: RetainedVisualFrameBudget<ContentPlayer>? = null
    private val retainedFrameStore = RetainedVisualFrameStore<Bitmap>()
    private var player: ExoPlayer? = null
    /**
     * Set by play() and cleared by stop(), releasePlaybackForHostDetach() and destroyForDismiss().
     * Both readiness reports and auto-advance on STATE_ENDED depend on it.
     */
    private var isCurrentPage = false
    /**
     * True between deferVideoRevealUntilOpeningAnimation and
     * allowVideoRevealAfterOpeningAnimation. While it is set, a rendered frame is recorded but the
     * poster stays up.
     */
    private var isRevealDeferred = false
    private var hasRenderedFirstFrame = false
    /**
     * Passed to FeedChapterRestorePolicy. It is false only while createPlayer restores the chapter
     * for a newly built player.
     */
    private var restoredForPlayer = false
    /**
     * The three *Reported flags make each report happen once per bind(); bind() resets them.
     */
    private var readyReported = false
    private var viewedReported = false
    private var videoStartReported = false
    /**
     * Records whether the story was playing when a blocking interaction paused it, so that
     * resumeAfterInteraction restarts only a story that was running.
     */
    private var wasPlayingBeforeBlockingInteraction = false
    private var mutedObservation: Job? = null

    /**
     * Sized from the display metrics rather than the view, so it can be built before the page has
     * been laid out.
     */
    private val coordinator by lazy {
        InteractionCanvasCoordinator(
            interactionCanvas,
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels,
            resources.displayMetrics.density,
        )
    }
    /**
     * Gives the renderer this page's context, canvas, font, corner radius and overlay. Its
     * properties are read at call time, so they follow the current configuration.
     */
    private val rendererHost = object : InteractionRendererHost {
        override val context: Context get() = this@ContentPlayer.context
        override val viewModel: JOINStoriesViewModel get() = this@ContentPlayer.viewModel
        override val canvas: ConstraintLayout get() = interactionCanvas
        override val interactionFont: Typeface? get() = configuration?.playerInteractionsFont
        override val replyCancelText: CharSequence get() = context.getString(R.string.str_join_cancel)
        // playerCornerRadius is given in dp. With no configuration it falls back to 0.
        override val replyBlurCornerRadiusPx: Float get() = (configuration?.playerCornerRadius ?: 0).getDp().toFloat()
        override val callbacks: InteractionBindingCallbacks = ContentPlayerInteractionCallbacks(this@ContentPlayer)
        override fun shoppingOverlayContainer(): ViewGroup = shoppingOverlay
        // The viewport is the page's size at the moment of the call, with its origin at the page's
        // top-left corner.
        override fun shoppingViewportBounds(): Rect = Rect(0, 0, width, height)
        override fun positionReplyInitial(view: ReplyView, interaction: ReplyInteraction) =
            coordinator.applyInteractionPosition(view, interaction.position?.left, interaction.position?.top)

        // Focused: full width less 32 design dp on each side, at the interaction's top.
        override fun positionReplyFocused(view: ReplyView, interaction: ReplyInteraction, renderedHeightPx: Int) {
            // REPLY_FOCUSED_INSET_DP is scaled from design width into canvas pixels, so the inset
            // grows with the canvas width.
            val inset = coordinator.designWidthDpToCanvasPx(REPLY_FOCUSED_INSET_DP)
            // Cloning copies every view's constraints from the canvas, so applyTo changes only the
            // reply view's sides and top and leaves the other interactions where they are.
            ConstraintSet().apply {
                clone(interactionCanvas)
                connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, inset)
                connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, inset)
                connect(
                    view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    coordinator.designHeightDpToCanvasPx(interaction.position?.top),
                )
                applyTo(interactionCanvas)
            }
        }
    }
    private val interactionRenderer by lazy { InteractionRenderer(rendererHost, coordinator) }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Readiness is reported only once per bind, and only while this is the current
                // page. A neighbour page that becomes ready early is reported later by play().
                Player.STATE_READY -> reportReady()
                // The story ended by itself: the feed moves on, or closes after the last one.
                Player.STATE_ENDED -> if (isCurrentPage) controllerListener?.nextItem(OnDismissState.OnDismissAuto)
            }
        }

        override fun onRenderedFirstFrame() {
            hasRenderedFirstFrame = true
            // FeedFirstFrameRevealPolicy decides whether a first frame may replace the poster at
            // this point. If it says no, onIsPlayingChanged reveals the video once playback
            // starts.
            if (!isRevealDeferred &&
                FeedFirstFrameRevealPolicy.shouldReveal(isCurrentPage, player?.isPlaying == true)
            ) revealVideo()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only the start of playback matters here; pauses are handled elsewhere.
            if (!isPlaying) return
            // Reveals the video when playback starts after a frame has already been drawn and no
            // opening animation is holding the reveal.
            if (hasRenderedFirstFrame && !isRevealDeferred) revealVideo()
            if (!videoStartReported) {
                videoStartReported = true
                controllerListener?.videoStarted()
            }
        }

        // A video that cannot play leaves the poster up; the feed still opens and can be paged.
        override fun onPlayerError(error: PlaybackException) {
            controllerListener?.contentError(error.message.orEmpty())
            reportReady()
        }
    }

    private val tapDetector = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what lets the detector go on to recognise
            // onSingleTapUp.
            override fun onDown(e: MotionEvent): Boolean = true

            // The left third steps back a chapter, the rest steps forward.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (storyIsBlocked) return false
                // On a 1080-pixel-wide page, taps with x below 360 go back a chapter and all
                // others go forward.
                if (e.x < width / 3f) previousChapter() else nextChapter()
                return true
            }
        },
    )

    init {
        // The pager requires every page to fill it.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Views are added in z-order, bottom first. The video comes first, then the poster and the
        // retained frame that cover it, then the tap catcher. The interaction canvas is on top, so
        // interactions receive touches before the tap view does.
        listOf(textureView, coverImageView, retainedFrameView, tapView, interactionCanvas).forEach {
            addView(it, fullSizeParams())
        }
        // The same 8 dp margin is used around the progress bar and as the gap between the
        // controls.
        val margin = getDp(PROGRESS_MARGIN_DP)
        addView(
            progressView,
            LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                setMargins(margin, margin, margin, 0)
            },
        )
        val controlSize = getDp(CONTROL_SIZE_DP)
        addView(
            closeButton,
            LayoutParams(controlSize, controlSize).apply {
                endToEnd = LayoutParams.PARENT_ID
                // The close button sits below the progress bar, so the two never overlap.
                topToBottom = progressView.id
                setMargins(0, margin, margin, 0)
            },
        )
        addView(
            muteButton,
            LayoutParams(controlSize, controlSize).apply {
                // The mute button sits to the left of the close button, with the two tops aligned.
                endToStart = closeButton.id
                topToTop = closeButton.id
                setMargins(0, 0, margin, 0)
            },
        )
        @Suppress("ClickableViewAccessibility")
        tapView.setOnTouchListener { _, event -> tapDetector.onTouchEvent(event) }
        closeButton.setOnClickListener {
            controllerListener?.closeFeed(OnDismissState.OnDismissManual, StoryOrChapterExitReason.CLOSE_BUTTON)
        }
        muteButton.setOnClickListener { toggleMute() }
        progressView.chapterChanged = { index -> onChapterChanged(index) }
        // When an interaction chapter is reached, the interactions are shown for the player's
        // current position, or 0 with no player. Chapter and story progress are also reported.
        progressView.interactionChapter = {
            interactionRenderer.updateVisibility(InteractionVisibilityState(player?.currentPosition ?: 0L, true))
            controllerListener?.chapterProgress(
                progressView.getChapterProgress(progressView.getLastChapterIndex()),
                progressView.getStoryProgress(),
            )
        }
    }

    // region Wiring

    fun setFeedListener(listener: FeedControllerListener?) {
        controllerListener = listener
    }

    fun setJoinAnalyticsListener(listener: JOINStoriesAnalyticsListener?) {
        analyticsListener = listener
    }

    /**
     * While attached, the page follows the stored muted setting, so a mute on one page also holds
     * on the pages the pager has already bound.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The earlier job is cancelled before a new one is launched, so attaching again never
        // leaves two collectors writing the mute state.
        mutedObservation?.cancel()
        // mainLocalScope is not tied to this view, so only the cancel in onDetachedFromWindow
        // stops this collector.
        mutedObservation = JOINGraph.mainLocalScope.launch {
            viewModel.videoMuted.collect { playerController.mute = it }
        }
    }

    override fun onDetachedFromWindow() {
        mutedObservation?.cancel()
        super.onDetachedFromWindow()
    }

    fun setRetainedVisualFrameBudget(budget: RetainedVisualFrameBudget<ContentPlayer>) {
        retainedFrameBudget = budget
    }

    fun bind(story: FeedValue, config: PlayerConfiguration) {
        this.story = story
        configuration = config
        // The once-per-story reports are reset, so a page rebound by the pager reports the new
        // story as ready, viewed and started.
        readyReported = false
        viewedReported = false
        videoStartReported = false
        applyFrame(config)
        progressView.setupProgressUI(
            FeedProgressConfiguration(
                config.playerProgressBarDefaultColor,
                config.playerProgressBarFillColor,
                config.playerProgressBarThickness,
                config.playerProgressBarRadius,
            ),
        )
        progressView.setProgressList(story.chapters)
        // At bind time there is usually no player yet, so only the progress bar moves and the
        // returned seek position is dropped. createPlayer asks again once it has a player.
        restoreChapterProgress(story)
        // The poster covers the video until revealVideo hides it.
        coverImageView.visibility = View.VISIBLE
        resolveStoryPosterUrl(story.poster, story.lastPublishDate)?.let {
            Glide.with(coverImageView).load(it).into(coverImageView)
        }
        interactionRenderer.bind(story.interactions)
        // The mute button is hidden for stories without sound, but the stored mute state is still
        // applied.
        muteButton.visibility = if (story.hasSound) View.VISIBLE else View.GONE
        JOINGraph.mainLocalScope.launch {
            // A stored value of null means no mute choice has been recorded, and the video plays
            // with sound.
            playerController.mute = viewModel.getVideoMuted() ?: false
        }
    }

    /** Background, side margins and corner radius of the page within the player. */
    private fun applyFrame(config: PlayerConfiguration) {
        setBackgroundColor(config.playerBackgroundColor)
        // The margins become horizontal padding. The outline rounds only the area between the
        // paddings, so with a 12 dp radius on a 3x screen the visible page has 36 px corners
        // inside the margins.
        val horizontal = config.playerHorizontalMargins.getDp()
        setPadding(horizontal, 0, horizontal, 0)
        val radius = config.playerCornerRadius.getDp().toFloat()
        // Clipping is enabled only when there is a radius to clip.
        clipToOutline = radius > 0f
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(
                    view.paddingLeft, 0, view.width - view.paddingRight, view.height, radius,
                )
        }
    }

    // endregion

    // region Playback

    fun attachPreparedOpeningPlayer(openingPlayer: ExoPlayer): Boolean {
        // Refuses the lease if the page already owns a player; the caller keeps the player it
        // offered.
        if (player != null) return false
        attachPlayer(openingPlayer)
        // The lease was prepared at the retained chapter already.
        restoredForPlayer = true
        return true
    }

    fun deferVideoRevealUntilOpeningAnimation() {
        isRevealDeferred = true
    }

    fun allowVideoRevealAfterOpeningAnimation() {
        isRevealDeferred = false
        // If a frame arrived during the animation, the video is revealed at once.
        if (hasRenderedFirstFrame) revealVideo()
    }

    fun play() {
        val story = story ?: return
        // The page is marked current before the blocked check, so a blocked page still counts as
        // current for readiness and auto-advance.
        isCurrentPage = true
        if (storyIsBlocked) return
        // The player is created on the first play() after a bind or a release.
        val exoPlayer = player ?: createPlayer(story)
        // A player stopped with its page while kept in the window is idle until prepared again.
        if (exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.playerError == null) exoPlayer.prepare()
        exoPlayer.play()
        // A prepared player may have become ready, or failed, before its page was the current one.
        if (exoPlayer.playbackState == Player.STATE_READY || exoPlayer.playerError != null) reportReady()
        // The progress bar's playback visit starts after the player has been told to play.
        progressView.beginPlaybackVisit()
        progressView.startProgress()
        // The first play after each bind reports the page as viewed and sends the page-visible
        // event for the chapter the story is showing.
        if (!viewedReported) {
            viewedReported = true
            controllerListener?.contentViewed()
            ProgressBarEventHandler(story, progressView.getLastChapterIndex(), this)(
                JOINTrackingEvent.EVENT_STORY_PAGE_VISIBLE, null, null,
            )
        }
    }

    fun pause() {
        // A resume posted by a product-list scroll is cancelled, so an explicit pause is not
        // undone 600 ms later.
        removeCallbacks(shoppingScrollResume)
        player?.pause()
        progressView.pauseProgress()
    }

    fun stop() {
        isCurrentPage = false
        pause()
        // stop() also clears isCurrentPage, so events from the idle player neither report
        // readiness nor advance the feed.
        player?.stop()
    }

    fun persistPlaybackStateForPageDetach() {
        val story = story ?: return
        val exoPlayer = player ?: return
        // The chapter is saved as read before its index is taken. The host then stores the chapter
        // index together with the exact player position.
        progressView.saveChapterRead()
        val chapterIndex = progressView.getLastChapterIndex()
        controllerListener?.savePlaybackState(story.id, chapterIndex, exoPlayer.currentPosition)
        // FeedRetainedFramePolicy decides from the chapter index and from whether a frame was
        // drawn. If no frame is kept, only the position is saved.
        if (!FeedRetainedFramePolicy.shouldCapture(true, chapterIndex, hasRenderedFirstFrame)) return
        // The bitmap is null when the texture has nothing to copy, and then no frame is kept.
        val frame = textureView.bitmap ?: return
        // Replacing the frame detaches and frees the previous bitmap before the new one is shown
        // in retainedFrameView.
        retainedFrameStore.replace(
            frame,
            clearExternalTarget = { retainedFrameView.setImageDrawable(null) },
            detach = CaptureRetainedFrameDetacher(this),
            attach = RetainedFrameImageSetter(retainedFrameView),
        )
        // The budget may later evict this page. Its callback clears only this page's frame and
        // leaves the saved position alone.
        retainedFrameBudget?.retain(this) { retainedFrameStore.clear(ClearRetainedFrameDetacher(this)) }
    }

    fun releasePlaybackForReuse() {
        // The state must be saved first, because persistPlaybackStateForPageDetach returns early
        // once the player is gone.
        persistPlaybackStateForPageDetach()
        releasePlayer()
    }

    fun releasePlaybackForHostDetach() {
        isCurrentPage = false
        // Unlike reuse, a host detach saves neither the position nor the frame.
        releasePlayer()
    }

    fun destroyForDismiss() {
        isCurrentPage = false
        // Releases everything the page holds: the player, the interaction views, the progress
        // view, the captured frame and its place in the budget.
        releasePlayer()
        interactionRenderer.clear()
        progressView.onDestroy()
        retainedFrameStore.clear(ClearRetainedFrameDetacher(this))
        retainedFrameBudget?.release(this)
    }

    fun detachRetainedFrame(bitmap: Bitmap) {
        // The view lets go of the bitmap before it is recycled, so the view never draws a recycled
        // bitmap.
        retainedFrameView.setImageDrawable(null)
        bitmap.recycle()
    }

    private fun createPlayer(story: FeedValue): ExoPlayer {
        val appContext = context.applicationContext
        // Reuses a pooled player when one is available. Otherwise the lambda builds a new one with
        // the FEED memory preset.
        val exoPlayer = ExoPlayerPool.acquire {
            JOINMediaFactory.createPlayer(
                appContext,
                JOINMediaFactory.components(appContext, PlayerMemoryPolicy.Preset.FEED),
            )
        }
        // The media source is set and prepared before the player is attached, so the listener
        // added in attachPlayer sees readiness and errors from this preparation.
        exoPlayer.setMediaSource(JOINMediaFactory.createMediaSource(appContext, story.toPlayableItem()))
        exoPlayer.prepare()
        attachPlayer(exoPlayer)
        // restoredForPlayer is false only for the restore call, so the policy computes the seek
        // for a newly built player. A null result leaves the player at the start.
        restoredForPlayer = false
        restoreChapterProgress(story)?.let { exoPlayer.seekTo(it) }
        restoredForPlayer = true
        return exoPlayer
    }

    private fun attachPlayer(exoPlayer: ExoPlayer) {
        // hasRenderedFirstFrame is reset, so a frame drawn by a previous player cannot reveal this
        // one.
        player = exoPlayer
        hasRenderedFirstFrame = false
        exoPlayer.addListener(playerListener)
        exoPlayer.setVideoTextureView(textureView)
        // The page's current mute state is applied, so a leased or pooled player takes this page's
        // volume.
        exoPlayer.volume = if (playerController.mute) 0f else 1f
        progressView.player = exoPlayer
    }

    private fun releasePlayer() {
        val exoPlayer = player ?: return
        // The field is cleared first, so a second call returns early and the pool receives the
        // player only once.
        player = null
        progressView.pauseProgress()
        progressView.player = null
        exoPlayer.removeListener(playerListener)
        exoPlayer.clearVideoTextureView(textureView)
        // The player goes back to the pool only after its listener and this page's texture have
        // been detached.
        ExoPlayerPool.release(exoPlayer)
        hasRenderedFirstFrame = false
        // With no player the texture no longer shows video, so the poster comes back.
        coverImageView.visibility = View.VISIBLE
    }

    /** Puts the progress back at the chapter this story was left at; returns where to seek. */
    private fun restoreChapterProgress(story: FeedValue): Long? {
        // With no saved state there is nothing to restore or seek, and the progress stays as
        // setProgressList left it.
        val saved = controllerListener?.getPlaybackState(story.id) ?: return null
        progressView.resetProgressForChapter(saved.chapterIndex)
        return FeedChapterRestorePolicy.startPositionMs(story.chapters, saved.chapterIndex, restoredForPlayer)
    }

    private fun reportReady() {
        // A page that is not current skips the report but does not set the flag, so play() can
        // report it later.
        if (readyReported || !isCurrentPage) return
        readyReported = true
        controllerListener?.playerIsReady()
    }

    private fun revealVideo() {
        // INVISIBLE rather than GONE, so the layout does not change.
        coverImageView.visibility = View.INVISIBLE
        // Once live video shows, the captured frame is no longer needed, so it is freed and its
        // place in the budget is given back.
        retainedFrameStore.clear(ClearRetainedFrameDetacher(this))
        retainedFrameBudget?.release(this)
    }

    // endregion

    // region Chapters

    private fun nextChapter() {
        val story = story ?: return
        // A null target means there is no later chapter, and the tap moves to the next story
        // instead.
        val target = ChapterTimeline.target(story.chapters, progressView.getLastChapterIndex(), ChapterDirection.NEXT)
        if (target == null) {
            controllerListener?.nextItem(OnDismissState.OnDismissManual, StoryOrChapterExitReason.TAP_NEXT)
            return
        }
        controllerListener?.sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_TAP_NEXT)
        // The forward-tap event is sent only when the tap stays inside this story.
        seekToChapter(target, isForward = true)
    }

    private fun previousChapter() {
        val story = story ?: return
        val target =
            ChapterTimeline.target(story.chapters, progressView.getLastChapterIndex(), ChapterDirection.PREVIOUS)
        if (target == null) {
            controllerListener?.previousItem()
            return
        }
        controllerListener?.sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_TAP_PREVIOUS)
        seekToChapter(target, isForward = false)
    }

    private fun seekToChapter(target: ChapterTarget, isForward: Boolean) {
        player?.let {
            // A small tolerance after the start lets the seek land on a nearby keyframe.
            it.setSeekParameters(SeekParameters(0L, target.seekToleranceAfterMs))
            it.seekTo(target.startPositionMs)
        }
        // The progress bar moves even when there is no player to seek.
        progressView.renderChapterNavigation(target.index, isForward)
    }

    private fun onChapterChanged(index: Int) {
        val story = story ?: return
        controllerListener?.chapterChanged(index)
        // Reaching the last chapter sends the last-page-visible event, each time that chapter is
        // reached.
        if (index == story.chapters.lastIndex) {
            ProgressBarEventHandler(story, index, this)(JOINTrackingEvent.EVENT_STORY_LAST_PAGE_VISIBLE, null, null)
        }
    }

    // endregion

    // region Mute and analytics

    private fun toggleMute() {
        // The new state is stored, so other pages' collectors follow it. The event sent matches
        // the state after the flip.
        muteVideo(!playerController.mute)
        viewModel.setVideoMuted(playerController.mute)
        controllerListener?.sendAnalyticsEvent(
            if (playerController.mute) JOINTrackingEvent.EVENT_STORY_MUTE else JOINTrackingEvent.EVENT_STORY_UN_MUTE,
        )
    }

    /** The deprecated player callback knows only these three events; anything else is an error. */
    fun getEventType(event: JOINTrackingEvent): JOINStoriesPlayerEventType = when (event) {
        JOINTrackingEvent.EVENT_STORY_PAGE_VISIBLE -> JOINStoriesPlayerEventType.StoryPageVisible
        JOINTrackingEvent.EVENT_STORY_LAST_PAGE_VISIBLE -> JOINStoriesPlayerEventType.StoryLastPageVisible
        JOINTrackingEvent.EVENT_STORY_CLICK_ON_CALL_TO_ACTION -> JOINStoriesPlayerEventType.StoryClickOnCallToAction
        else -> JOINStoriesPlayerEventType.StoryError
    }

    /** Mute state of this page's video; [muteForced] records a mute the viewer chose. */
    internal inner class PlayerController {
        var mute: Boolean = false
            set(value) {
                // Sets the volume of whichever player is attached. With no player, only the flag
                // and the icon change, and attachPlayer applies the flag later.
                field = value
                player?.volume = if (value) 0f else 1f
                muteButton.setImageResource(
                    if (value) R.drawable.ic_join_feed_muted else R.drawable.ic_join_feed_unmuted,
                )
            }
        var muteForced: Boolean = false
    }

    // endregion

    // region Interactions (called by ContentPlayerInteractionCallbacks)

    internal fun handleStoryCtaClicked(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) {
        // A missing or blank link opens nothing, but the click is still reported.
        val href = data.href.orEmpty()
        // The host may take the link; otherwise the page opens it.
        if (href.isNotBlank() && controllerListener?.onContentLinkClick(href) != true) openUrl(href)
        story?.let {
            ProgressBarEventHandler(it, progressView.getLastChapterIndex(), this)(
                JOINTrackingEvent.EVENT_STORY_CLICK_ON_CALL_TO_ACTION, data.text, data.href,
            )
        }
        // The completed event carries the raw link, which may be null.
        interactionCompleted(view, interaction, "redirect", "interaction_engage_url" to data.href)
    }

    internal fun handleStoryCtaVisible(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) =
        interactionVisible(view, interaction, "redirect", "interaction_engage_url" to data.href)

    internal fun handleStoryCtaExit(view: CtaView, interaction: CtaInteraction, data: CtaInteractionData) =
        interactionExit(view, interaction, "redirect")

    internal fun handleStoryQuizVisible(view: QuizView, interaction: QuizzesInteraction) =
        interactionVisible(view, interaction, "quiz-click")

    internal fun handleStoryQuizAnswered(view: QuizView, interaction: QuizzesInteraction, index: Int, size: Int) =
        interactionEngaged(view, interaction, "quiz-click", index, size)

    internal fun handleStoryQuizCompleted(view: QuizView, interaction: QuizzesInteraction, isCorrectAnswer: Boolean) =
        interactionCompleted(view, interaction, "quiz-click", "interaction_engage_value_1" to isCorrectAnswer)

    internal fun handleStoryQuizExit(view: QuizView, interaction: QuizzesInteraction) =
        interactionExit(view, interaction, "quiz-click")

    internal fun handleStoryQuizError(view: QuizView, interaction: QuizzesInteraction, code: Int, message: String) =
        interactionError(view, interaction, "quiz-click", code, message)

    internal fun handleStoryBinaryPollVisible(view: BinaryPollView, interaction: BinaryPollInteraction) =
        interactionVisible(view, interaction, "poll-clicked")

    internal fun handleStoryBinaryPollAnswered(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        index: Int,
        size: Int,
    ) = interactionEngaged(view, interaction, "poll-clicked", index, size)

    internal fun handleStoryBinaryPollCompleted(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        index: Int,
        size: Int,
    ) = interactionCompleted(
        view, interaction, "poll-clicked",
        "interaction_engage_value_1" to index, "interaction_engage_value_2" to size,
    )

    internal fun handleStoryBinaryPollExit(view: BinaryPollView, interaction: BinaryPollInteraction) =
        interactionExit(view, interaction, "poll-clicked")

    internal fun handleStoryBinaryPollError(
        view: BinaryPollView,
        interaction: BinaryPollInteraction,
        code: Int,
        message: String,
    ) = interactionError(view, interaction, "poll-clicked", code, message)

    internal fun handleStoryMultiplePollVisible(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
    ) = interactionVisible(
        view, interaction, "poll-clicked", "interaction_engage_value_2" to data.choices?.values?.size,
    )

    internal fun handleStoryMultiplePollAnswered(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        index: Int,
        size: Int,
    ) = interactionEngaged(view, interaction, "poll-clicked", index, size)

    internal fun handleStoryMultiplePollCompleted(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        index: Int,
        size: Int,
    ) = interactionCompleted(
        view, interaction, "poll-clicked",
        "interaction_engage_value_1" to index, "interaction_engage_value_2" to size,
    )

    internal fun handleStoryMultiplePollExit(view: MultiplePollView, interaction: MultiplePollInteraction) =
        interactionExit(view, interaction, "poll-clicked")

    internal fun handleStoryMultiplePollError(
        view: MultiplePollView,
        interaction: MultiplePollInteraction,
        data: MultiplePollInteractionData,
        code: Int,
        message: String,
    ) = interactionError(
        view, interaction, "poll-clicked", code, message,
        "interaction_engage_value_2" to data.choices?.values?.size,
    )

    internal fun handleStoryReplyVisible(view: ReplyView, interaction: ReplyInteraction) =
        interactionVisible(view, interaction, "form-submit")

    internal fun handleStoryReplyCompleted(view: ReplyView, interaction: ReplyInteraction) =
        interactionCompleted(view, interaction, "form-submit")

    internal fun handleStoryReplyExit(view: ReplyView, interaction: ReplyInteraction) =
        interactionExit(view, interaction, "form-submit")

    internal fun handleStoryReplyError(view: ReplyView, interaction: ReplyInteraction, code: Int, message: String) =
        interactionError(view, interaction, "form-submit", code, message)

    /** Typing a reply holds the story and the pager still; leaving the field lets both go. */
    internal fun handleStoryReplyFocusChanged(view: ReplyView, interaction: ReplyInteraction, hasFocus: Boolean) {
        // Swiping is locked while the reply field has focus and unlocked when it loses focus.
        controllerListener?.lockSwipe(hasFocus)
        if (hasFocus) {
            // The view is marked as blocking, so its engage and completed events report that it
            // held the story.
            view.interactionHasBeenBlocking = true
            holdForInteraction()
            interactionEngaged(view, interaction, "form-submit", null, null)
        } else {
            resumeAfterInteraction()
        }
    }

    internal fun handleStoryShoppingVisible(view: ShoppingView, interaction: ShoppingInteraction) =
        interactionVisible(view, interaction, view.data.engageType?.value)

    internal fun handleStoryShoppingExit(view: ShoppingView, interaction: ShoppingInteraction) =
        interactionExit(view, interaction, view.data.engageType?.value)

    /** Posted by a product-list scroll; pause() takes it back, so a page left meanwhile stays paused. */
    private val shoppingScrollResume = Runnable { if (isAttachedToWindow && !storyIsBlocked) play() }

    /** A scroll of the product list pauses a playing story briefly. */
    internal fun handleStoryShoppingScrolled() {
        // Only a playing story is paused. A scroll at 0 ms pauses it and play() runs at 600 ms.
        // Further scrolls in between return here, because the player is already paused, so they do
        // not make the pause longer.
        if (player?.isPlaying != true) return
        pause()
        // The resume checks again that the page is attached and not blocked before it plays.
        postDelayed(shoppingScrollResume, SHOPPING_SCROLL_RESUME_MS)
    }

    internal fun handleStoryShoppingProductLoaded(interaction: ShoppingInteraction, productData: ProductData) =
        sendProductEvent(JOINTrackingEvent.EVENT_PRODUCT_LOADED, interaction, productData)

    internal fun handleStoryShoppingProductView(interaction: ShoppingInteraction, productData: ProductData) =
        sendProductEvent(JOINTrackingEvent.EVENT_PRODUCT_VIEW, interaction, productData)

    internal fun handleStoryShoppingProductEngage(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        productData: ProductData,
    ) {
        sendProductEvent(JOINTrackingEvent.EVENT_PRODUCT_ENGAGE, interaction, productData)
        interactionEngaged(view, interaction, productData.engageType?.value, null, null)
    }

    /** The host takes the product by its id; without an id the page opens the product's link. */
    internal fun handleStoryShoppingRedirect(product: ShoppingProductData) {
        // A product with an id goes to the host. Without an id, the link or, failing that, the
        // href is opened if it is not blank. With neither, nothing happens.
        product.id?.let { controllerListener?.shoppingRedirect(it) }
            ?: (product.link ?: product.href)?.takeIf(String::isNotBlank)?.let(::openUrl)
    }

    internal fun handleStoryShoppingBottomSheetPrepared(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        data: ShoppingData,
        product: ShoppingProductData,
        bottomSheet: ShoppingBottomSheetView,
    ) {
        // Opening the product sheet holds the story, and the view reports itself as blocking.
        view.interactionHasBeenBlocking = true
        holdForInteraction()
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_PRODUCT_DETAILS_VIEW, interaction,
            "product_id" to product.id, "currency" to product.price?.currency,
            "product_price" to product.price?.value,
        )
    }

    /** Redirect mode hands the product to the host; add-to-cart waits for the host's answer. */
    internal fun handleStoryShoppingAddToCartRequest(
        view: ShoppingView,
        interaction: ShoppingInteraction,
        product: ShoppingProductData,
        offerId: String,
        bottomSheet: ShoppingBottomSheetView,
    ) {
        if (view.data.engageType == ShoppingView.ShoppingInteractionEngageType.REDIRECT) {
            // The host receives the product id, or the offer id when the product has none. The
            // sheet is marked accepted at once.
            controllerListener?.shoppingRedirect(product.id ?: offerId)
            bottomSheet.shoppingAccepted()
        } else {
            // The bottom sheet's outcome is left to the result handler the host is given.
            controllerListener?.addToCart(offerId, ShoppingAddToCartResultHandler(bottomSheet))
        }
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_CART, interaction,
            "product_id" to product.id, "product_variant" to offerId,
        )
        // The add-to-cart event and the completion are sent right after the request, without
        // waiting for the host's answer.
        interactionCompleted(view, interaction, view.data.engageType?.value)
    }

    internal fun handleStoryShoppingBottomSheetClosed(view: ShoppingView, hidden: Boolean) {
        // If the sheet closes without the hidden flag, the story resumes if it had been playing.
        // Otherwise the saved state is dropped and the story stays paused.
        if (!hidden) resumeAfterInteraction() else wasPlayingBeforeBlockingInteraction = false
    }

    private fun holdForInteraction() {
        // With no player, the page counts as playing if it is the current page, so a current page
        // whose player is not yet built still resumes.
        wasPlayingBeforeBlockingInteraction = player?.isPlaying ?: isCurrentPage
        pause()
    }

    private fun resumeAfterInteraction() {
        if (wasPlayingBeforeBlockingInteraction) play()
        // The flag is cleared after each resume attempt, so a second release does not start
        // playback again.
        wasPlayingBeforeBlockingInteraction = false
    }

    private fun interactionVisible(
        view: InteractionView,
        interaction: Interaction,
        engageType: String?,
        vararg extra: Pair<String, Any?>,
    ) {
        // A view completed earlier that becomes visible again is reported as already completed.
        if (view.state == InteractionState.COMPLETED) view.state = InteractionState.ALREADY_COMPLETED
        // One view event per visible pass; the exit resets it.
        if (view.interactionViewed) return
        view.interactionViewed = true
        view.viewingTime = System.currentTimeMillis()
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_INTERACTION_VIEW, interaction,
            "interaction_engage_type" to engageType,
            "interaction_is_already_completed" to (view.state == InteractionState.ALREADY_COMPLETED),
            *extra,
        )
    }

    private fun interactionEngaged(
        view: InteractionView,
        interaction: Interaction,
        engageType: String?,
        index: Int?,
        size: Int?,
    ) {
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_INTERACTION_ENGAGE, interaction,
            "interaction_engage_type" to engageType,
            "interaction_engage_value_1" to index,
            "interaction_engage_value_2" to size,
            "interaction_is_first_engage" to view.isFirstEngage,
            "interaction_has_been_blocking" to view.interactionHasBeenBlocking,
        )
        // State and engage time are updated after the event is sent, so the event still reports
        // whether this was the first engagement.
        view.state = InteractionState.ENGAGED
        view.engagingTime = System.currentTimeMillis()
        view.isFirstEngage = false
    }

    private fun interactionCompleted(
        view: InteractionView,
        interaction: Interaction,
        engageType: String?,
        vararg extra: Pair<String, Any?>,
    ) {
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_INTERACTION_COMPLETED, interaction,
            "interaction_engage_type" to engageType,
            "interaction_has_been_blocking" to view.interactionHasBeenBlocking,
            *extra,
        )
        view.state = InteractionState.COMPLETED
    }

    private fun interactionExit(view: InteractionView, interaction: Interaction, engageType: String?) {
        // An exit without a view event before it sends nothing. Resetting isFirstEngage makes the
        // next visible pass count its first engagement again.
        if (!view.interactionViewed) return
        view.interactionViewed = false
        view.isFirstEngage = true
        sendInteractionEvent(
            JOINTrackingEvent.EVENT_INTERACTION_EXIT, interaction,
            "interaction_engage_type" to engageType,
            "interaction_exit_state" to view.state.state,
            "interaction_viewing_time" to System.currentTimeMillis() - view.viewingTime,
        )
    }

    private fun interactionError(
        view: InteractionView,
        interaction: Interaction,
        engageType: String?,
        code: Int,
        message: String,
        vararg extra: Pair<String, Any?>,
    ) = sendInteractionEvent(
        JOINTrackingEvent.EVENT_INTERACTION_ERROR, interaction,
        "interaction_engage_type" to engageType,
        "interaction_is_already_completed" to (view.state == InteractionState.ALREADY_COMPLETED),
        "interaction_error_code" to code,
        "interaction_error_message" to message,
        *extra,
    )

    private fun sendProductEvent(event: JOINTrackingEvent, interaction: ShoppingInteraction, product: ProductData) =
        sendInteractionEvent(
            event, interaction,
            "product_id" to product.id,
            "product_price" to product.price,
            "product_final_price" to product.finalPrice,
            "product_engage_type" to product.engageType?.value,
        )

    /** Null values are left out: the listener's payload map holds none. */
    private fun sendInteractionEvent(
        event: JOINTrackingEvent,
        interaction: Interaction,
        vararg values: Pair<String,
        Any?>,
    ) {
        // The id and type come first in the list, so an extra with the same key replaces them in
        // the map. A pair such as interaction_engage_value_1 with a null value is dropped, so that
        // key is absent from the payload.
        val payload = (listOf("interaction_id" to interaction.id, "interaction_type" to interaction.type) + values)
            .mapNotNull { (key, value) -> value?.let { key to it } }
            .toMap()
        controllerListener?.sendAnalyticsEvent(event, payload)
    }

    /** A link without a scheme gets https; a link no app can open is ignored. */
    private fun openUrl(rawHref: String) {
        val url = if (rawHref.contains("://")) rawHref else "https://$rawHref"
        // FLAG_ACTIVITY_NEW_TASK lets the link start even when the view's context is not an
        // Activity.
        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }

    // endregion

    private fun fullSizeParams() = LayoutParams(0, 0).apply {
        // A size of 0 by 0 with all four parent constraints makes each base layer fill the page
        // inside its padding.
        startToStart = LayoutParams.PARENT_ID
        endToEnd = LayoutParams.PARENT_ID
        topToTop = LayoutParams.PARENT_ID
        bottomToBottom = LayoutParams.PARENT_ID
    }

    private companion object {
        /**
         * The three size constants are in dp and go through getDp or the design-dp scaling before
         * use. SHOPPING_SCROLL_RESUME_MS is the pause after a product-list scroll.
         */
        const val PROGRESS_MARGIN_DP = 8
        const val CONTROL_SIZE_DP = 36
        const val REPLY_FOCUSED_INSET_DP = 32f
        const val SHOPPING_SCROLL_RESUME_MS = 600L
    }
}
