/*
 * Hosts the vertical story player in a FrameLayout that holds a vertical RecyclerView paged by a
 * snap helper, plus a close button. Every open goes through start, which queues a
 * VerticalPlayerStartRequest in the session state holder. consumePendingStart takes that request
 * once the view is attached and a lifecycle owner resolves. It then either reuses the retained
 * coordinator and adapter or disposes them and builds new ones. The state renderer feeds each UI
 * state to render, which submits it to the adapter, reports the fetch outcome, applies the opening
 * position and emits the first-ready notice, while settled scrolls reach onPageSettled to select
 * and track the story. hidePlayer and release undo this in order, and the companion keeps one
 * weakly held dialog player per activity.
 */
package com.telverio.androidsdk.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.R
import com.telverio.androidsdk.VerticalPlayerHostMode
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.VerticalPlayerVideoSizing
import com.telverio.androidsdk.VideoPlayerActionData
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.StoryFetchPolicy
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.ui.StoryOpeningReadinessPolicy
import com.telverio.androidsdk.internal.ui.StoryVisualRevealGate
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.player.session.PlayerDismissCompletionGate
import com.telverio.androidsdk.internal.ui.trigger.BaseTriggerListener
import com.telverio.androidsdk.internal.ui.verticalplayer.analytics.VerticalPlayerAnalyticsTracker
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerStory
import com.telverio.androidsdk.internal.ui.verticalplayer.model.VerticalPlayerUiState
import com.telverio.androidsdk.internal.ui.verticalplayer.player.DefaultVerticalPlayerControllerFactory
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerCoordinator
import com.telverio.androidsdk.internal.ui.verticalplayer.player.VerticalPlayerFetchMode
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerHostLifecyclePolicy
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerOcclusionPolicy
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerOpeningPolicy
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerPagerAdapter
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerStateRenderer
import com.telverio.androidsdk.internal.ui.verticalplayer.ui.VerticalPlayerViewportInsets
import com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel.VerticalPlayerSessionStateHolder
import com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel.VerticalPlayerStartRequest
import com.telverio.androidsdk.internal.ui.verticalplayer.viewmodel.matchesRetainedContent
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Full-size host of the vertical player: a vertical pager with one [VerticalPlayerPagerAdapter]
 * page per story, driven by the coordinator the controller factory builds.
 *
 * A trigger widget reuses one instance per activity (id `join_vertical_player_view`, host mode
 * TRIGGER) and hides it between opens, so the session stays warm for a reopen of the same content;
 * [showStandaloneDialog] builds a new one in a full-screen dialog (STANDALONE) and releases it when
 * the dialog goes. Idle, the view is GONE: triggers read [isVisible] to route back presses.
 */
class JOINVerticalPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Receives the viewed, position, loader, loaded, opening-failed and dismiss-completed calls
     * made below; every call is null-safe, so an unset listener just skips them, and release
     * clears it.
     */
    internal var triggerListener: BaseTriggerListener? = null
    /**
     * Cleared by release; showStandaloneDialog copies its caller's listener here before starting.
     */
    var joinAnalyticsListener: JOINStoriesAnalyticsListener? = null
    /**
     * Every call on it is null-safe: with no listener, fetch, load and dismiss notices are dropped
     * and the content-link and cart callbacks in buildAdapter report false.
     */
    var joinListener: JOINStoriesListener? = null

    /**
     * Starts the player as the app's own page (EMBEDDED, no close button), the way the widgets
     * start: set it after the listeners. The same content opens again at the story last shown.
     */
    var init: JOINStoriesInit = JOINStoriesInit("")
        set(value) {
            // The value is stored before start, and the request reads the viewModel here, so the
            // first assignment is also what first builds the lazy viewModel.
            field = value
            start(
                VerticalPlayerStartRequest(
                    alias = value.alias,
                    startIndex = 0,
                    startStoryId = null,
                    maxStories = value.maxStories,
                    hostMode = VerticalPlayerHostMode.EMBEDDED,
                    presentationMode = VerticalPlayerPresentationMode.EMBEDDED_TAB,
                    customParameters = value.customParameters,
                    fetchMode = VerticalPlayerFetchMode.STANDALONE,
                    productId = value.productId,
                    requestContext = viewModel.captureStoryRequestContext(),
                    onFirstVideoReady = OpenVerticalPlayerAction,
                ),
            )
        }
    /**
     * Read through the adapter's factory at each call, so a new value applies to pages built
     * afterwards; null yields an empty list.
     */
    var customActionButtons: ((VideoPlayerActionData) -> List<View?>)? = null
    /**
     * When set, it goes with every metric and story event, and hidePlayer waits for the close
     * event's completion before finishing the dismiss; when null the dismiss completes at once.
     */
    internal var widgetPayload: WidgetAnalyticsPayload? = null

    /** Presentation of the next widget open; MODAL when unset. */
    var presentationModeOverride: VerticalPlayerPresentationMode? = null

    /**
     * Built on first read with no locking, so the first read must come from a single thread; all
     * three start paths read it to capture the request context.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { JOINGraph.getViewModel(context) }
    /**
     * Holds the queued start request, the once-per-opening listener guards, the buffering and
     * timing metrics and the embedded resume target, all keyed to the current session.
     */
    private val sessionState = VerticalPlayerSessionStateHolder(resumeTargetStore = JOINGraph.embeddedResumeTargetStore)
    private val tracker = VerticalPlayerAnalyticsTracker(StoryAnalyticsEventSender(this))
    /**
     * Begun by hidePlayer with whether the dismiss was accepted, consumed by completeDismiss, and
     * cancelled at the top of each consumePendingStart.
     */
    private val dismissGate = PlayerDismissCompletionGate()
    /**
     * Armed with the id of the story whose reveal is awaited; onOpeningStoryShown goes on only
     * when consumeIfMatches accepts that id.
     */
    private val revealGate = StoryVisualRevealGate()
    /**
     * The close event's completion is posted through it to reach the main thread; release removes
     * every pending post, so a queued completeDismiss never runs after release.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Started in consumePendingStart with the owner, coordinator and adapter, stopped by
     * hidePlayer and release; each state it delivers goes to render.
     */
    private val renderer = VerticalPlayerStateRenderer(this) { state, controller, adapter ->
        render(state, controller, adapter)
    }

    /**
     * Null until the first open; hidePlayer keeps it for a warm reopen, while a new session or
     * release disposes it.
     */
    private var controller: VerticalPlayerCoordinator? = null
    private var adapter: VerticalPlayerPagerAdapter? = null
    /**
     * Kept so onOpeningStoryShown can run the onFirstVideoReady action of the open that is
     * showing.
     */
    private var activeRequest: VerticalPlayerStartRequest? = null
    /**
     * The owner hostLifecycleObserver is registered on; hidePlayer and release remove the observer
     * and clear this, so a hidden or released view gets no lifecycle events.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Last presenting state pushed to the coordinator; updateHostPresenting compares against it so
     * repeated lifecycle events don't pause or resume twice.
     */
    private var hostPresenting = false
    /**
     * Reset only when a new session is built; render then scrolls to the opening page once, and a
     * warm reuse scrolls on its own path instead.
     */
    private var initialPositionApplied = false
    /**
     * An adapter position, not a story index; NO_POSITION until a page settles, which makes the
     * next story view report swipedForward as null.
     */
    private var settledPosition = RecyclerView.NO_POSITION

    /** Set by [showStandaloneDialog]: closing the player also closes its dialog. */
    private var onHidden: (() -> Unit)? = null

    /**
     * Pages scroll top to bottom with no overscroll effect at either end.
     */
    private val pager = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Shown or hidden per request in consumePendingStart from the presentation mode.
     */
    private val closeButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_join_vertical_close)
        contentDescription = context.getString(R.string.str_join_cancel)
        setPadding(12.getDp(), 12.getDp(), 12.getDp(), 12.getDp())
        setOnClickListener { hidePlayer(StoryOrChapterExitReason.CLOSE_BUTTON) }
    }

    /**
     * Any lifecycle event re-checks whether the host is presenting; the event type itself is
     * ignored.
     */
    private val hostLifecycleObserver = LifecycleEventObserver { owner, _ -> updateHostPresenting(owner) }

    /**
     * Starts GONE, so triggers see the player as closed until an open makes it VISIBLE; the pager
     * fills the view and the close button sits 48dp square at the top end.
     */
    init {
        setBackgroundColor(Color.BLACK)
        visibility = GONE
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(closeButton, LayoutParams(48.getDp(), 48.getDp(), Gravity.TOP or Gravity.END))
        // The snap's settle time follows the distance left, as the page settle policy sets it.
        object : PagerSnapHelper() {
            override fun createScroller(layoutManager: RecyclerView.LayoutManager) =
                ProportionalSmoothScroller(pager, context)
        }.attachToRecyclerView(pager)
        // Scroll state drives playback and page selection; programmatic jumps in
        // consumePendingStart and render call onPageSettled themselves.
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Before any open there is no coordinator, so scroll changes are ignored.
                val controller = controller ?: return
                // A drag marks scrolling active; the settling state in between changes nothing
                // here.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    controller.setScrollActive(true)
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    controller.setScrollActive(false)
                    // Pages match the pager's height, so after a snap exactly one is fully
                    // visible; an idle stop short of a full page gives NO_POSITION and no page is
                    // settled.
                    val snapped = (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition()
                    if (snapped != RecyclerView.NO_POSITION) onPageSettled(snapped)
                    // Runs on every idle, whether or not a page settled.
                    adapter?.flushScrollRefresh()
                }
            }
        })
    }

    /**
     * Opens the player from a trigger at [storyId]; [onReady] runs once the opening story shows.
     * A reopen of the same content resumes the warm session instead of fetching again.
     */
    internal fun startFromWidget(
        alias: String,
        storyId: String,
        storyLastPublishDate: Long,
        maxStories: Int,
        customTags: Map<String, String>,
        productId: String?,
        triggerVisibleOrder: List<String>?,
        triggerContentRevision: String?,
        onReady: () -> Unit = OpenVerticalPlayerAction,
    ) {
        // Host TRIGGER with the widget fetch mode; presentationModeOverride is not cleared here,
        // so it applies to every later widget open until reset.
        start(
            VerticalPlayerStartRequest(
                alias = alias,
                startIndex = 0,
                startStoryId = storyId,
                startStoryLastPublishDate = storyLastPublishDate,
                maxStories = maxStories,
                hostMode = VerticalPlayerHostMode.TRIGGER,
                presentationMode = presentationModeOverride ?: VerticalPlayerPresentationMode.MODAL,
                customParameters = customTags,
                fetchMode = VerticalPlayerFetchMode.WIDGET,
                productId = productId,
                requestContext = viewModel.captureStoryRequestContext(),
                onFirstVideoReady = onReady,
                widgetStoryOrder = triggerVisibleOrder,
                contentRevision = triggerContentRevision,
            ),
        )
    }

    /**
     * Closes the player: ends the viewed story, stops playback but keeps the session for a warm
     * reopen, and tells the listeners once per opening.
     */
    fun hidePlayer(reason: StoryOrChapterExitReason) {
        // Covers GONE and INVISIBLE: no dismiss events fire, so a second hidePlayer after the
        // first only invokes onHidden again.
        if (!isVisible) {
            // Not opened yet (its dialog not attached): nothing to end, only the dialog to close.
            onHidden?.invoke()
            return
        }
        // Exposures and the exit are recorded while the closing story is still current, before
        // rendering stops and playback pauses.
        adapter?.endInteractionExposures()
        tracker.onStoryExit(reason)
        renderer.stop()
        // The coordinator is paused and trimmed but not disposed, which keeps the warm session
        // consumePendingStart can reuse.
        controller?.let { controller ->
            controller.pauseForHostVisibility()
            controller.setHostPresenting(false)
            controller.trimForHostInvisibility()
        }
        // Cleared with the observer, so lifecycle events while hidden cannot resume playback;
        // updateHostPresenting also returns early once the view is GONE.
        hostPresenting = false
        lifecycleOwner?.lifecycle?.removeObserver(hostLifecycleObserver)
        lifecycleOwner = null
        visibility = GONE
        // Buffering counted for the closing story is sent before the dismiss notices.
        sessionState.flushBufferingMetric()?.let { metric ->
            sendStoryMetric(JOINTrackingEvent.EVENT_WATCH_METRIC_PLAYER_BUFFERING, metric.count, metric.story)
        }
        // One flag drives both the listener notice and the dismiss gate, so
        // onPlayerDismissCompleted follows only a dismiss the session accepted.
        val accepted = sessionState.markDismissDelivered()
        if (accepted) {
            // AUTO_ADVANCE maps to OnDismissAuto; every other reason, including BACK_PRESS and
            // PROGRAMMATIC, maps to OnDismissManual.
            joinListener?.onPlayerDismissed(
                if (reason == StoryOrChapterExitReason.AUTO_ADVANCE) OnDismissState.OnDismissAuto else OnDismissState.OnDismissManual,
            )
        }
        dismissGate.begin(accepted)
        // Read once so the same payload both decides the path and goes into the close event.
        val payload = widgetPayload
        if (payload != null) {
            // The trigger is restored once the close event is out; the completion arrives off the
            // main thread.
            viewModel.sendWidgetEvent(
                JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE,
                payload.copy(widgetPlayerCloseReason = reason.reason),
                currentStory()?.id,
                DispatchWidgetLifecycleCallback({ mainHandler.post(::completeDismiss) }, this),
            )
        } else {
            // No widget payload means no close event to wait for, so the dismiss completes
            // synchronously.
            completeDismiss()
        }
        // Runs last, after every notice; for a standalone player it dismisses the dialog.
        onHidden?.invoke()
    }

    /** Stops rendering and frees the players; the view can't be opened again afterwards. */
    fun release() {
        // Order matters: rendering and the lifecycle observer stop before the coordinator is
        // disposed, so no state or event reaches a disposed coordinator.
        renderer.stop()
        lifecycleOwner?.lifecycle?.removeObserver(hostLifecycleObserver)
        lifecycleOwner = null
        controller?.dispose()
        controller = null
        adapter = null
        // Detaching the adapter from the pager drops its page views along with the references.
        pager.adapter = null
        activeRequest = null
        onHidden = null
        triggerListener = null
        joinListener = null
        joinAnalyticsListener = null
        customActionButtons = null
        // Removes every pending post, including a completeDismiss still waiting from the last
        // close event.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The payload carries the story's id and position, plus the widget payload when a trigger
     * opened the player.
     */
    private fun sendStoryMetric(metric: JOINTrackingEvent, value: Long, story: VerticalPlayerStory) =
        viewModel.sendMetric(metric, value, StoryEventPayload(id = story.id, currentPosition = story.position), widgetPayload)

    internal fun sendStoryAnalyticsEvent(event: JOINTrackingEvent, payload: StoryEventPayload) {
        // Story events are sent with a no-op completion; only the close event in hidePlayer waits
        // on it.
        viewModel.sendStoryEvent(event, payload, widgetPayload, DispatchWidgetLifecycleCallback({}, this))
    }

    /** The status-bar height for hosts that draw under it (EMBEDDED), else 0. */
    internal fun currentTitleTopInset(): Int {
        // Returns 0 when the host mode skips the inset or when no root insets are available yet,
        // for example before the view is attached.
        if (!sessionState.currentHostMode.appliesTitleTopInset) return 0
        return ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
    }

    /**
     * Only an EMBEDDED host shares the screen with bars; modal hosts cover it whole. A bar is a
     * host view drawn after the player (a later sibling of it or of one of its parents) over its
     * top or bottom edge.
     */
    internal fun currentViewportInsets(): VerticalPlayerViewportInsets {
        // Top and bottom are each the largest overlap the occlusion policy reports over all later
        // visible siblings; two bottom bars overlapping by 120 and 150 give a bottom of 150.
        if (!sessionState.currentHostMode.detectsHostObstructions) return VerticalPlayerViewportInsets()
        val player = windowBounds(this)
        var top = 0
        var bottom = 0
        var branch: View = this
        while (true) {
            val parent = branch.parent as? ViewGroup ?: break
            // Only children after the branch in child order count; earlier siblings are not
            // examined.
            for (index in parent.indexOfChild(branch) + 1 until parent.childCount) {
                // takeIf isVisible keeps only VISIBLE children, so INVISIBLE and GONE bars add
                // nothing.
                val candidate = parent.getChildAt(index).takeIf { it.isVisible }?.let(::windowBounds) ?: continue
                top = maxOf(
                    top,
                    VerticalPlayerOcclusionPolicy.topOverlap(
                        player.left, player.top, player.right, player.bottom,
                        candidate.left, candidate.top, candidate.right, candidate.bottom,
                    ),
                )
                bottom = maxOf(
                    bottom,
                    VerticalPlayerOcclusionPolicy.bottomOverlap(
                        player.left, player.top, player.right, player.bottom,
                        candidate.left, candidate.top, candidate.right, candidate.bottom,
                    ),
                )
            }
            // Climbs one level per pass; the loop ends at the first parent that isn't a ViewGroup,
            // the view root.
            branch = parent
        }
        return VerticalPlayerViewportInsets(top, bottom)
    }

    /**
     * Player and candidates are measured in the same window coordinates, so their overlaps compare
     * directly.
     */
    private fun windowBounds(view: View): Rect {
        val location = IntArray(2).also(view::getLocationInWindow)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /** Host bars move or appear after the player is laid out, so the pages re-read the insets. */
    private val hostLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { adapter?.refreshAttachedViews() }

    /**
     * A request queued while detached, as in showStandaloneDialog before the dialog shows, is
     * opened here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(hostLayoutListener)
        consumePendingStart()
    }

    /**
     * Only the layout listener goes; the session, coordinator and queued request stay for a later
     * attach.
     */
    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(hostLayoutListener)
        super.onDetachedFromWindow()
    }

    /**
     * Queued first, so a start called before attachment waits for onAttachedToWindow instead of
     * being lost.
     */
    private fun start(request: VerticalPlayerStartRequest) {
        sessionState.enqueueStart(request)
        if (isAttachedToWindow) consumePendingStart()
    }

    /** Opens the queued request: a warm session when it holds the same content, else a new one. */
    private fun consumePendingStart() {
        // The owner is resolved before the request is taken, so with no owner the request stays
        // queued for the next attach.
        val owner = VerticalPlayerHostLifecyclePolicy.resolvePresentationOwner(
            findViewTreeLifecycleOwner(),
            context.getActivity() as? LifecycleOwner,
        ) ?: return
        val request = sessionState.takePendingStartRequest() ?: return
        // The presenting state at open time goes to both the reused and the new coordinator.
        val presenting = VerticalPlayerHostLifecyclePolicy.isPresenting(isAttachedToWindow, owner.lifecycle.currentState)
        val retained = controller
        // Empty when there is no retained coordinator or state, which the content match receives
        // as it is.
        val retainedStories = retained?.uiState?.value?.stories.orEmpty()
        val controller: VerticalPlayerCoordinator
        val adapter: VerticalPlayerPagerAdapter
        // Both gates drop what a previous open or close left pending before either path arms them
        // again.
        dismissGate.cancel()
        revealGate.cancel()
        // Reuse needs a retained coordinator, a session that accepts the request and the same
        // stories; anything else builds a new session.
        if (retained != null && sessionState.canReuse(request) && request.matchesRetainedContent(retainedStories)) {
            controller = retained
            adapter = this.adapter ?: return
            sessionState.reuseSession(request)
            sessionState.resetListenerGuards()
            adapter.updateHostMode(request.hostMode)
            adapter.updatePresentationMode(request.presentationMode)
            // The story id wins; otherwise startIndex is clamped, so for stories a, b, c a start
            // id of b gives 1, and no id with startIndex 5 gives 2.
            val index = retainedStories.indexOfFirst { it.id == request.startStoryId }
                .takeIf { it >= 0 } ?: request.startIndex.coerceIn(0, retainedStories.size - 1)
            controller.setHostPresenting(presenting)
            controller.selectStory(index)
            controller.resumeForWarmOpen()
            // Reset so the settle below counts as a fresh opening view, with swipedForward null.
            settledPosition = RecyclerView.NO_POSITION
            // The retained page already shows its poster: rebinding it reports the reveal again.
            revealGate.arm(retainedStories[index].id)
            // scrollToPosition jumps without a drag, so the scroll listener never reaches idle
            // here and the page is settled directly.
            pager.scrollToPosition(adapter.initialPosition(index))
            onPageSettled(adapter.initialPosition(index))
        } else {
            // The old coordinator is disposed before the new session starts, so two never run at
            // once.
            retained?.dispose()
            sessionState.startNewSession(request)
            controller = DefaultVerticalPlayerControllerFactory.create(
                context = context,
                alias = request.alias,
                startIndex = request.startIndex,
                startStoryId = request.startStoryId,
                maxStories = request.maxStories,
                customParameters = request.customParameters,
                requestContext = request.requestContext,
                fetchMode = request.fetchMode,
                initialHostPresenting = presenting,
                productId = request.productId,
                fetchPolicy = if (request.fetchMode == VerticalPlayerFetchMode.STANDALONE) {
                    // Reads what the preheater cached, then refreshes it.
                    StoryFetchPolicy.LOCAL_THEN_REFRESH
                } else {
                    // Widget opens fetch from the network first.
                    StoryFetchPolicy.NETWORK_FIRST
                },
                widgetStoryOrder = request.widgetStoryOrder,
                onStoryViewed = { id, position -> triggerListener?.contentViewed(id, position) },
                onPlaybackError = { story, error -> tracker.onPlaybackError(story, error.errorCode, error.message) },
            )
            // The pager gets the adapter only after both fields hold the new pair, so scroll
            // callbacks find a matching coordinator and adapter.
            adapter = buildAdapter(request, controller)
            this.controller = controller
            this.adapter = adapter
            pager.adapter = adapter
            // Both reset so render applies the opening position and the first settle reports no
            // swipe direction.
            initialPositionApplied = false
            settledPosition = RecyclerView.NO_POSITION
        }
        // Common tail for both paths: the request, presenting state, close button and visibility
        // are set before the observer and renderer start.
        activeRequest = request
        hostPresenting = presenting
        closeButton.isVisible = request.presentationMode.showBackButton
        // VISIBLE before the renderer starts, because render may call hidePlayer, which returns
        // early while the view isn't visible.
        visibility = VISIBLE
        lifecycleOwner = owner
        // Adding an observer to an androidx lifecycle replays events up to its current state, so
        // updateHostPresenting runs right after registration.
        owner.lifecycle.addObserver(hostLifecycleObserver)
        renderer.start(owner, controller, adapter)
    }

    /**
     * The inset and callback providers take this view, so pages read live insets and the current
     * listeners rather than values copied at build time.
     */
    private fun buildAdapter(
        request: VerticalPlayerStartRequest,
        controller: VerticalPlayerCoordinator,
    ) = VerticalPlayerPagerAdapter(
        hostMode = request.hostMode,
        presentationMode = request.presentationMode,
        controller = controller,
        viewportInsetsProvider = ViewportInsetsProvider(this),
        titleTopInsetProvider = TitleTopInsetProvider(this),
        onPlayPauseToggled = TogglePlayPauseHandler(tracker),
        onInteractionEvent = InteractionEventHandler(tracker),
        onContentLinkClick = { joinListener?.onContentLinkClick(it) ?: false },
        onAddToCart = { offerId, onResult -> joinListener?.addToCart(offerId, onResult) != null },
        onShoppingRedirect = { offerId -> joinListener?.shoppingRedirect(offerId) != null },
        onSeeToCart = { joinListener?.seeToCart() },
        onCurrentPageVisualReady = ::onOpeningStoryShown,
        onCurrentPageVisualFallbackRequired = ::onOpeningStoryShown,
        customActionButtonsFactory = { data -> customActionButtons?.invoke(data).orEmpty() },
    )

    private fun render(
        state: VerticalPlayerUiState,
        controller: VerticalPlayerCoordinator,
        adapter: VerticalPlayerPagerAdapter,
    ) {
        // Every state reaches the adapter, marked as scrolling whenever the pager is not idle.
        adapter.submit(
            stories = state.stories,
            playback = state.playbackStates,
            preparedStoryIds = state.preparedStoryIds,
            currentIndex = state.currentIndex,
            isScrolling = pager.scrollState != RecyclerView.SCROLL_STATE_IDLE,
        )
        // Success and error go through the same markFetchOutcomeDelivered guard.
        if (state.stories.isNotEmpty() && sessionState.markFetchOutcomeDelivered()) {
            joinListener?.onPlayerFetchSuccess()
        }
        if (VerticalPlayerOpeningPolicy.hasTerminalFailure(state.stories.isNotEmpty(), state.isLoading)) {
            if (sessionState.markFetchOutcomeDelivered()) {
                // With no error message from the state, the fallback names the session's alias.
                joinListener?.onPlayerFetchError(state.errorMessage ?: "No stories for ${sessionState.currentAlias}")
                triggerListener?.onPlayerOpeningFailed()
                // A failed opening closes the player, which for a standalone dialog also dismisses
                // it.
                hidePlayer(StoryOrChapterExitReason.PROGRAMMATIC)
            }
            // Returns whether or not the guard accepted, so a failed state never reaches position
            // or playback handling.
            return
        }
        // An empty list or an out-of-range index stops here, before any position is applied.
        val current = state.stories.getOrNull(state.currentIndex) ?: return
        if (!initialPositionApplied) {
            initialPositionApplied = true
            // Armed before the scroll, so the reveal callback raised by the bind can match it.
            revealGate.arm(current.id)
            val position = adapter.initialPosition(state.currentIndex)
            pager.scrollToPosition(position)
            onPageSettled(position)
        }
        // A story without playback state yet defers buffering and readiness to a later state.
        val playback = state.playbackStates[current.id] ?: return
        sessionState.trackBufferingMetric(current, playback)?.let { metric ->
            sendStoryMetric(JOINTrackingEvent.EVENT_WATCH_METRIC_PLAYER_BUFFERING, metric.count, metric.story)
        }
        // Maps the settled adapter position to its story; until a page settles this stays null.
        val visibleStoryId = settledPosition.takeIf { it != RecyclerView.NO_POSITION }
            ?.let { state.stories.getOrNull(adapter.mapToRealPosition(it))?.id }
        if (!sessionState.firstReadyDelivered &&
            StoryOpeningReadinessPolicy.canComplete(visibleStoryId, current.id, playback.isReady, playback.isPlaying)
        ) {
            // Marked before the callbacks, so the notice and metric go out once per session.
            sessionState.markFirstReadyDelivered()
            triggerListener?.notifyIsLoaded()
            if (sessionState.maybeConsumeVideoPlayedMetric()) {
                sendStoryMetric(
                    JOINTrackingEvent.EVENT_WATCH_METRIC_VIDEO_PLAYED,
                    sessionState.elapsedSincePlayerStart(widgetPayload),
                    current,
                )
            }
        }
    }

    /**
     * The opening story shows its poster (or the loading fallback): the player is open for the
     * user, even while its video is still loading or can't play.
     */
    private fun onOpeningStoryShown(story: VerticalPlayerStory) {
        // Both visual-ready and fallback callbacks land here; only a reveal for the armed story id
        // gets past this check.
        if (!revealGate.consumeIfMatches(story.id)) return
        // Defaults to OpenVerticalPlayerAction; startFromWidget callers may pass their own.
        activeRequest?.onFirstVideoReady?.invoke()
        triggerListener?.stopLoader()
        if (sessionState.markPlayerLoadedDelivered()) joinListener?.onPlayerLoaded()
        if (sessionState.maybeConsumeOpeningMetric()) {
            sendStoryMetric(
                JOINTrackingEvent.EVENT_WATCH_METRIC_PLAYER_OPENING,
                sessionState.elapsedSincePlayerStart(widgetPayload),
                story,
            )
        }
    }

    /** A page came to rest: it becomes the current story. */
    private fun onPageSettled(position: Int) {
        val controller = controller ?: return
        val adapter = adapter ?: return
        // With no stories there is nothing to select or track.
        if (adapter.realCount == 0) return
        // Adapter positions and story indices can differ, so all coordinator and story lookups use
        // the mapped index.
        val realIndex = adapter.mapToRealPosition(position)
        val previous = settledPosition
        // Saved before the coordinator call, so the swipe direction below compares against the old
        // value.
        settledPosition = position
        controller.selectStory(realIndex)
        adapter.rebindCurrentView(position)
        val story = controller.uiState.value.stories.getOrNull(realIndex) ?: return
        // Previous 4 and position 5 report true, 5 then 4 report false, and the first settle
        // reports null.
        tracker.onStoryView(story, swipedForward = if (previous == RecyclerView.NO_POSITION) null else position > previous)
        triggerListener?.updatePosition(story.id)
        // Each settle updates the resume target, so a later embedded open of the same content can
        // return to this story.
        sessionState.rememberEmbeddedResumeTarget(story, realIndex)
    }

    /**
     * Does nothing without a coordinator or while hidden, and only acts when the presenting state
     * changes.
     */
    private fun updateHostPresenting(owner: LifecycleOwner) {
        val controller = controller ?: return
        if (!isVisible) return
        val presenting = VerticalPlayerHostLifecyclePolicy.isPresenting(isAttachedToWindow, owner.lifecycle.currentState)
        if (presenting == hostPresenting) return
        hostPresenting = presenting
        // Resume follows the presenting flag and pause precedes clearing it, mirroring each other.
        if (presenting) {
            controller.setHostPresenting(true)
            controller.resumeForHostVisibility()
        } else {
            controller.pauseForHostVisibility()
            controller.setHostPresenting(false)
        }
    }

    private fun completeDismiss() {
        // Notifies the trigger only when the gate accepts; a gate cancelled by a newer open stays
        // silent.
        if (dismissGate.consume()) triggerListener?.onPlayerDismissCompleted()
    }

    /**
     * Null when no coordinator exists, its state is null or the index falls outside the list.
     */
    private fun currentStory(): VerticalPlayerStory? =
        controller?.uiState?.value?.let { it.stories.getOrNull(it.currentIndex) }

    internal companion object {
        /** The standalone player open in each activity; weak, so a finished activity is dropped. */
        private val standalonePlayers = WeakHashMap<Activity, WeakReference<JOINVerticalPlayerView>>()

        /** Opens the player for [alias] in a full-screen dialog over [activity]. */
        fun showStandaloneDialog(
            activity: Activity,
            alias: String,
            maxStories: Int,
            customParameters: Map<String, String>,
            videoSizing: VerticalPlayerVideoSizing,
            productId: String?,
            analyticsListener: JOINStoriesAnalyticsListener?,
            joinListener: JOINStoriesListener?,
            customActionButtons: ((VideoPlayerActionData) -> List<View?>)?,
        ) {
            // One standalone player per activity: a new open replaces the one still showing.
            dismissActiveVerticalPlayer(activity)
            // A new view per call; it never reuses a retained session.
            val playerView = JOINVerticalPlayerView(activity)
            playerView.joinAnalyticsListener = analyticsListener
            playerView.joinListener = joinListener
            playerView.customActionButtons = customActionButtons
            // Fullscreen black theme with no title bar, so the player covers the whole screen.
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(
                playerView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            // Back cancels the dialog; the close button and a failed fetch hide the player first.
            dialog.setOnCancelListener { playerView.hidePlayer(StoryOrChapterExitReason.BACK_PRESS) }
            // The entry is removed only if it still points to this view, so a newer player
            // registered for the same activity is kept.
            dialog.setOnDismissListener {
                if (standalonePlayers[activity]?.get() === playerView) standalonePlayers.remove(activity)
                StandaloneDialogDismissAction(playerView).invoke()
            }
            // Closing through the button, a failed fetch or a programmatic dismiss ends in
            // dialog.dismiss through this.
            playerView.onHidden = { dialog.dismiss() }
            // Registered before start, so a dismissActiveVerticalPlayer call from here on reaches
            // this view.
            standalonePlayers[activity] = WeakReference(playerView)
            // The view isn't attached yet, so this only queues the request; consumePendingStart
            // runs once the dialog shows and attaches it.
            playerView.start(
                VerticalPlayerStartRequest(
                    alias = alias,
                    startIndex = 0,
                    startStoryId = null,
                    maxStories = maxStories,
                    hostMode = VerticalPlayerHostMode.STANDALONE,
                    presentationMode = VerticalPlayerPresentationMode.MODAL.copy(videoSizing = videoSizing),
                    customParameters = customParameters,
                    fetchMode = VerticalPlayerFetchMode.STANDALONE,
                    productId = productId,
                    requestContext = playerView.viewModel.captureStoryRequestContext(),
                    onFirstVideoReady = OpenVerticalPlayerAction,
                ),
            )
            // Showing attaches the view, whose onAttachedToWindow opens the queued request.
            dialog.show()
        }

        /** Closes the player open over [activity], the standalone one and a trigger's. */
        fun dismissActiveVerticalPlayer(activity: Activity) {
            // Both lookups run, so an activity with a standalone dialog and a trigger's player
            // hides both; either missing is skipped.
            standalonePlayers[activity]?.get()?.hidePlayer(StoryOrChapterExitReason.PROGRAMMATIC)
            activity.findViewById<JOINVerticalPlayerView>(R.id.join_vertical_player_view)
                ?.hidePlayer(StoryOrChapterExitReason.PROGRAMMATIC)
        }
    }
}
