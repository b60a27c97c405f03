/*
 * Hosts a story trigger as a RecyclerView: it fetches the stories, reports visibility and
 * lifecycle analytics, runs video covers based on how visible they are, and opens a story player
 * when an item is tapped. Assigning init starts the first fetch, and the fetch result goes to the
 * subclass's handleState, which renders items and feeds back the story snapshot and cover counts.
 * A tap passes through onTriggerItemClicked and resolveWidget, and the merged configuration then
 * picks the vertical or horizontal launcher. When a player is dismissed or fails to open, control
 * returns through the BaseTriggerListener callbacks. Per-session counters and flags are cleared
 * together by reinitValues, while the set of initialized widget keys in the companion is shared by
 * every instance in the process.
 */
package com.telverio.androidsdk.ui

import android.animation.Animator
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.PlayerType
import com.telverio.androidsdk.R
import com.telverio.androidsdk.VerticalPlayerPresentationMode
import com.telverio.androidsdk.VerticalPlayerVideoSizing
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.data.model.WidgetDataSource
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.WidgetLifecycleEventOrchestrator
import com.telverio.androidsdk.internal.ui.feed.FeedAnimation
import com.telverio.androidsdk.internal.ui.feed.FeedPlayer
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.trigger.BaseTriggerListener
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverManager
import com.telverio.androidsdk.internal.ui.trigger.cover.VideoCoverPlaybackPolicy
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerItem
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import com.telverio.androidsdk.internal.utils.applyApiConfiguration
import com.telverio.androidsdk.toWidgetPlayerType
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Subclasses supply widgetType, widgetShape, widgetLayout, coverSize and handleState. The init
 * block hides the view and installs the scroll listener. Implementing BaseTriggerListener lets
 * both player kinds report dismissal, opening failure and loading stop back to this view.
 */
abstract class BaseTriggerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), BaseTriggerListener {
    /**
     * Read only by isNetworkConnected, which decides whether the first fetch triggered from the
     * init setter is forced.
     */
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /** Reusable Rect for the first item's visibility checks */
    private val childRect = Rect()
    /**
     * ViewModel instance provided by JOINGraph.
     */
    internal val viewModel: JOINStoriesViewModel
        get() = JOINGraph.getViewModel(context)

    // Visibility Tracking
    private var viewed50: Boolean = false
    /**
     * These latches make each visibility threshold report once per session, and reinitValues
     * clears them. viewed50 also gates the one-time scroll analytics in scrollListener.
     */
    private var viewed75: Boolean = false
    private var viewed100Fired = false

    // Events
    protected abstract var widgetType: String
    /**
     * Together with the alias, page name and product id of init, these values make up the
     * lifecycle key built by widgetInitializationKey, and they are also copied into every
     * analytics payload.
     */
    protected abstract var widgetShape: String
    protected abstract var widgetLayout: String
    /**
     * Get a configuration of the cover (size)
     */
    internal abstract var coverSize: Pair<Int, Int>

    /**
     * Makes sendClickAnalytics choose the first-click event once per session and the
     * additional-click event afterwards.
     */
    protected var firstClick = false
    /**
     * Incremented by onThumbnailLoaded. maybeSendThumbnailReady compares it with the visible-item
     * target, and trackVisibilityForFirstItem reports nothing while it is still 0.
     */
    protected var thumbnailLoadedCount = 0
    /**
     * Reported as the payload's data loading time. calculateDataLoadedTime derives such a value
     * from dataLoadingStartTime.
     */
    protected var dataLoadedTime = 0L // In ms
    /**
     * Set when fetchStories begins and zeroed by reinitValues. While it is 0,
     * calculateDataLoadedTime returns 0.
     */
    private var dataLoadingStartTime = 0L

    /**
     * Stays empty until it is set. resolveWidget uses it, and hideIfWidgetDisabled returns false
     * for an empty id without a lookup.
     */
    protected var widgetId = ""
    /**
     * Holds -1 until it is assigned, and clearDisplayedTrigger sets it to 0. It is reported as
     * widgetStoryCount.
     */
    protected var storyCount = -1
    internal var dataLoadedSource: WidgetDataSource = WidgetDataSource.API
    protected var clickCount = 0
    /**
     * This is a wall-clock start timestamp, not an elapsed duration. It is restarted on attach,
     * when the window becomes visible, on refresh and in reinitValues, and the payload sends the
     * timestamp itself.
     */
    protected var durationDisplayedStartTime = System.currentTimeMillis()
    protected var widgetVersion: String = ""
    protected var errorCode: Int = -1
    protected var errorMessage: String = ""
    /**
     * Caps concurrent video covers for this instance. notifyVisibleItemsToManageVideos subtracts
     * the instance's active count from it to get the free slots.
     */
    protected var maxVideosCover = 3
    /**
     * Both counts are written by updateConfiguredCoverCounts, reported in the payload, and zeroed
     * by reinitValues.
     */
    protected var configuredVideoCoverCount: Int = 0
    protected var configuredImageCoverCount: Int = 0

    /**
     * The setter stores value.copy() instead of the caller's object. applyApiConfiguration later
     * changes this stored copy in place at tap time.
     */
    var playerConfiguration: PlayerConfiguration = PlayerConfiguration()
        set(value) {
            field = value.copy()
        }

    /**
     * Lifecycle events are released in order by the orchestrator; a key whose initialized event
     * was already sent (LifecycleEventKeyFilter) starts at data-loaded.
     */
    private val lifecycleEvents = WidgetLifecycleEventOrchestrator(
        hasSentInitialized = LifecycleEventKeyFilter,
        sendEvent = { event, onSent -> sendEvent(event, onSent = onSent) }
    )
    /**
     * A value of -1 means the thumbnail-ready target has not been computed yet.
     * ensureThumbnailReadyTargetCount fills it from the visible-item count, and reinitValues
     * resets it.
     */
    private var thumbnailReadyTargetCount = -1

    /**
     * Stamped when an item is tapped and copied into the widgetPayload handed to either player.
     * reinitValues sets it back to 0.
     */
    internal var playerStartTime = 0L

    /**
     * Each assignment refreshes the lifecycle key. If the view is already attached, the
     * initialized event is sent here; otherwise onAttachedToWindow sends it. Only the first
     * assignment since the last reset fetches stories, and that fetch is forced only when a
     * network is connected.
     */
    var init: JOINStoriesInit = JOINStoriesInit("")
        set(value) {
            field = value
            updateLifecycleKey()
        if (isAttachedToWindow) {
            maybeSendInitialized()
        }
            // storiesFetched also blocks the thumbnail-ready event until a fetch has been started.
            // reinitValues clears it, so the next init assignment fetches again.
            if (!storiesFetched) {
                fetchStories(value, isNetworkConnected())
                storiesFetched = true
            }
        }

    /**
     * Both listeners are handed to whichever player opens. joinAnalyticsListener also receives the
     * trigger analytics callbacks sent from this class.
     */
    var joinListener: JOINStoriesListener? = null
    var joinAnalyticsListener: JOINStoriesAnalyticsListener? = null

    /**
     * True only while programmaticScroll's scrollToPosition call runs. scrollListener skips scroll
     * analytics while it is set.
     */
    private var isProgrammaticScroll = false
    /**
     * storiesFetched is also cleared by reinitValues.
     */
    private var storiesFetched = false

    /** Read-state observation started on attach and cancelled on detach */
    private var flowReadObservation: Job? = null

    /**
     * Player launchers, tried in order: the first one that handles the
     * configured PlayerType opens the player.
     */
    private val playerLaunchers: List<TriggerPlayerLauncher> by lazy {
        // The order matters because first() takes the first match. VERTICAL matches the vertical
        // launcher, and any other type, including null, falls through to the horizontal launcher.
        // Since the horizontal launcher accepts every type, first() always finds one.
        listOf(VerticalTriggerLauncher(), HorizontalTriggerLauncher())
    }

    /** Hook for subclasses when the stored read state changes while attached. */
    internal open fun refreshFlowReadState() {}

    /**
     * Looks only at direct children of the activity's content view and never creates a player. It
     * returns null when the context has no activity or no FeedPlayer child exists.
     */
    internal val player: FeedPlayer?
        get() {
            val activity = context.getActivity() ?: return null
            val parentView = activity.window
                .decorView
                .findViewById<ViewGroup>(android.R.id.content)
            return parentView.children.firstOrNull { it is FeedPlayer } as? FeedPlayer
        }

    /**
     * Gets the vertical player view. Creates and adds it to the content view if it doesn't exist.
     * This view is reused across all player opens.
     */
    internal val verticalPlayerView: JOINVerticalPlayerView?
        get() {
            // The getter runs on every read, so reading it also creates the player view when none
            // exists. findViewById searches the whole content subtree by id, so an existing player
            // is found at any depth.
            val activity = context.getActivity() ?: return null
            val parentView = activity.window
                .decorView
                .findViewById<ViewGroup>(android.R.id.content)

            // Try to find existing view first
            var playerView = findExistingVerticalPlayerView(parentView)

            // Create and add if it doesn't exist
            if (playerView == null) {
                playerView = JOINVerticalPlayerView(parentView.context)
                playerView.id = R.id.join_vertical_player_view
                playerView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                parentView.addView(playerView)
            }

            return playerView
        }

    /**
     * The default argument is evaluated at each call. The method never creates a view, which lets
     * visibility checks ask whether a vertical player is showing without adding one.
     */
    private fun findExistingVerticalPlayerView(
        parentView: ViewGroup? = context.getActivity()?.window?.decorView?.findViewById(android.R.id.content)
    ): JOINVerticalPlayerView? {
        return parentView?.findViewById(R.id.join_vertical_player_view)
    }

    /**
     * Opens the vertical player with the given story.
     * Reuses the same view instance between opens.
     */
    private fun openVerticalPlayer(
        storyId: String,
        storyLastPublishDate: Long,
        widgetStoryOrder: List<String>?,
        onReady: () -> Unit = {}
    ) {
        // The result is captured once because each read of the getter repeats the lookup and may
        // create the view.
        val verticalPlayerView = verticalPlayerView
        if (verticalPlayerView == null) {
            onPlayerOpeningFailed()
            return
        }

        // Computed from the stories shown at tap time, with the format
        // version|resumeRevision|id|id. For example, version "7", revision "true:null" and stories
        // a and b give "7|true:null|a|b".
        val hostPlayerContentRevision = triggerPlayerContentRevision()
        verticalPlayerView.triggerListener = this
        verticalPlayerView.joinAnalyticsListener = joinAnalyticsListener
        verticalPlayerView.joinListener = joinListener
        verticalPlayerView.customActionButtons = playerConfiguration.customActionButtons
        // The payload carries the tap timestamp so the player's events can be tied to this click.
        verticalPlayerView.widgetPayload = buildWidgetAnalyticsPayload().copy(playerStartTime = playerStartTime)

        // Starts from the MODAL mode and overrides sizing, title visibility and corner radius.
        // showTitle falls back to true when the configuration leaves it null.
        verticalPlayerView.presentationModeOverride = VerticalPlayerPresentationMode.MODAL.copy(
            videoSizing = verticalPlayerVideoSizing(),
            showTitle = playerConfiguration.showFeedStoryCoverAndTitle ?: true,
            playerBorderRadiusDp = playerConfiguration.playerCornerRadius
        )

        verticalPlayerView.startFromWidget(
            alias = init.alias,
            storyId = storyId,
            storyLastPublishDate = storyLastPublishDate,
            maxStories = init.maxStories,
            customTags = init.customParameters,
            productId = init.productId,
            triggerVisibleOrder = widgetStoryOrder,
            triggerContentRevision = hostPlayerContentRevision,
            onReady = onReady
        )
        // Registered after the player starts. The method returns early when a callback already
        // exists, so repeated opens share one callback.
        registerVerticalPlayerBackCallback()
    }

    /**
     * Video sizing used by the vertical player; subclasses may override it.
     */
    protected open fun verticalPlayerVideoSizing(): VerticalPlayerVideoSizing {
        return playerConfiguration.videoSizing
    }

    /**
     * Shared tap flow for every trigger container (cover lists and compact cards).
     * Disables interactions, sends analytics, resolves the play order,
     * and opens whichever player matches [PlayerType].
     *
     * [clickFeedback] is immediate UI feedback only; [onPlayerReady] is handed to
     * the vertical player; [feedAnimationProvider] supplies the horizontal player's
     * animation for the launch position.
     */
    internal fun onTriggerItemClicked(
        storyId: String,
        storyLastPublishDate: Long,
        analyticsId: String?,
        position: Int,
        reorderedReadStories: Boolean,
        clickFeedback: () -> Unit,
        onPlayerReady: () -> Unit,
        feedAnimationProvider: (Int) -> FeedAnimation
    ) {
        // The steps in this method run in order: stamp the time and count the click, disable taps,
        // stop covers, give feedback, send analytics, take a story-order snapshot, then resolve
        // the configuration asynchronously and launch.
        playerStartTime = System.currentTimeMillis()
        clickCount++
        enableItems(false)
        // Stops every attached cover, whatever its visibility, so no cover plays behind the
        // opening player.
        stopAttachedVideoCovers()
        clickFeedback()
        // The widget click event carries the story id, while the trigger click analytics carry
        // analyticsId, which may be a different value or null.
        sendEvent(JOINTrackingEvent.EVENT_WIDGET_CLICK, storyId)
        sendClickAnalytics(analyticsId)
        // toList() gives the player its own copy of the order, so a later
        // configureTriggerPlayerStories call cannot change it.
        val widgetStoryOrder = widgetPlayerStoryOrder().toList()
        // The player index comes from the snapshot order when the story is in it. For example,
        // story "b" tapped at adapter position 3 with order [a, b, c] starts at 1; if "b" is not
        // in the order, position 3 is used.
        val snapshotPosition = widgetStoryOrder.indexOf(storyId).takeIf { it != -1 } ?: position
        val request = TriggerLaunchRequest(
            storyId = storyId,
            storyLastPublishDate = storyLastPublishDate,
            position = snapshotPosition,
            widgetStoryOrder = widgetStoryOrder,
            reorderedReadStories = reorderedReadStories,
            onPlayerReady = onPlayerReady,
            feedAnimationProvider = feedAnimationProvider
        )

        // If resolution fails, the trigger is restored through onPlayerOpeningFailed and no player
        // opens. On success, the API configuration is applied before a launcher is chosen, so the
        // resolved playerType decides which player opens.
        viewModel.resolveWidget(
            alias = init.alias,
            widgetId = widgetId,
            customParameters = init.customParameters,
            productId = init.productId
        ) { result ->
            result.exceptionOrNull()?.let {
                onPlayerOpeningFailed()
                return@resolveWidget
            }
            val widget = result.getOrNull()
            // This value feeds triggerPlayerContentRevision. A null widget gives "null:null".
            triggerResumeConfigurationRevision = "${widget?.enableRead}:${widget?.onePerStoryFlowIds}"
            playerConfiguration.applyApiConfiguration(widget)
            playerLaunchers.first { it.handles(playerConfiguration.playerType) }.launch(request)
        }
    }

    /**
     * Applies the same configuration fetch used at tap time before the trigger
     * itself renders, so compact cards cannot diverge from the opened player.
     */
    internal suspend fun applyApiConfigurationToPlayer() =
        viewModel.
            resolveWidgetResult(
                alias = init.alias,
                widgetId = widgetId,
                customParameters = init.customParameters,
                productId = init.productId
            )
            .onSuccess { playerConfiguration.applyApiConfiguration(it) }
            .onFailure { throwable ->
                setVisibility(View.GONE)
                // Cancellation is rethrown so the calling coroutine still cancels, but the view
                // has already been hidden. Other failures are kept in the returned Result for the
                // caller.
                if (throwable is CancellationException) {
                    throw throwable
                }
            }

    /**
     * The first call in a session sends the first-click event, and later calls send the
     * additional-click event. The event type is written onto the returned model just before the
     * listener gets it, and nothing is delivered when no analytics listener is set.
     */
    private fun sendClickAnalytics(
        analyticsId: String?
    ) {
        val trackingEvent: JOINTrackingEvent
        val analyticsEvent: JOINStoriesTriggerEventType
        if (!firstClick) {
            firstClick = true
            trackingEvent = JOINTrackingEvent.EVENT_FIRST_CLICK_ON_WIDGET
            analyticsEvent = JOINStoriesTriggerEventType.FirstClickOnWidget
        } else {
            trackingEvent = JOINTrackingEvent.EVENT_ADDITIONAL_CLICK_ON_WIDGET
            analyticsEvent = JOINStoriesTriggerEventType.AdditionalClickOnWidget
        }
        viewModel.sendTriggerEvent(
            eventName = trackingEvent,
            alias = init.alias,
            storyId = analyticsId,
            completion = { triggerAnalyticsModel ->
                joinAnalyticsListener?.let { listener ->
                    triggerAnalyticsModel.eventType = analyticsEvent
                    listener.onTriggerAnalyticsCallback(analyticsEvent, triggerAnalyticsModel)
                }
            }
        )
    }

    /**
     * Handles only PlayerType.VERTICAL. It never reads request.feedAnimation, so the animation
     * provider is never invoked for vertical opens.
     */
    private inner class VerticalTriggerLauncher : TriggerPlayerLauncher {
        override fun handles(playerType: PlayerType?): Boolean =
            playerType == PlayerType.VERTICAL

        override fun launch(request: TriggerLaunchRequest) =
            openVerticalPlayer(
                storyId = request.storyId,
                storyLastPublishDate = request.storyLastPublishDate,
                widgetStoryOrder = request.widgetStoryOrder,
                onReady = request.onPlayerReady
            )
    }

    /**
     * Accepts every type, including null, so it serves as the fallback. Reading
     * request.feedAnimation here runs the lazy provider with the snapshot position.
     */
    private inner class HorizontalTriggerLauncher : TriggerPlayerLauncher {
        override fun handles(playerType: PlayerType?): Boolean = true

        override fun launch(request: TriggerLaunchRequest) =
            openHorizontalPlayer(
                position = request.position,
                storyId = request.storyId,
                feedAnimation = request.feedAnimation,
                widgetStoryOrder = request.widgetStoryOrder,
                reorderedReadStories = request.reorderedReadStories
            )
    }

    private fun openHorizontalPlayer(
        storyId: String,
        position: Int,
        widgetStoryOrder: List<String>?,
        reorderedReadStories: Boolean,
        feedAnimation: FeedAnimation
    ) {
        // If no FeedPlayer is attached to the activity, the trigger is restored right away, just
        // as after a failed open.
        val player = player
        if (player == null) {
            onPlayerOpeningFailed()
            return
        }

        player.apply {
            this.feedAnimation = feedAnimation
            this.feedConfiguration = this@BaseTriggerView.playerConfiguration
            triggerListener = this@BaseTriggerView
            joinListener = this@BaseTriggerView.joinListener
            joinAnalyticsListener = this@BaseTriggerView.joinAnalyticsListener
            widgetPayload = buildWidgetAnalyticsPayload().copy(playerStartTime = this@BaseTriggerView.playerStartTime)
        }
        // The player is configured at once, but startPlayer runs from a later main-thread message
        // via post.
        post {
            player.startPlayer(
                alias = init.alias,
                maxStories = init.maxStories,
                startingIndex = position,
                startingStoryId = storyId,
                triggerVisibleOrder = widgetStoryOrder,
                customTags = init.customParameters,
                productId = init.productId,
                reorderedReadStories = reorderedReadStories
            )
        }
    }

    /**
     * Holds at most one callback. It is cleared when the callback gives up a back press, and the
     * next vertical open registers a new one.
     */
    private var verticalPlayerBackCallback: OnBackPressedCallback? = null

    /**
     * Routes back presses to the vertical player while it is visible; otherwise
     * the callback removes itself and forwards the back press.
     */
    private fun registerVerticalPlayerBackCallback() {
        // Registration is skipped when a callback already exists, when the context is not a
        // ComponentActivity, or when no lifecycle owner is found. The callback is bound to that
        // owner, so the dispatcher drops it when the owner is destroyed.
        if (verticalPlayerBackCallback != null) return
        val activity = context.getActivity() as? ComponentActivity ?: return
        val owner = findViewTreeLifecycleOwner() ?: return
        verticalPlayerBackCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val playerView = verticalPlayerView
                if (playerView != null && playerView.isVisible) {
                    playerView.hidePlayer(StoryOrChapterExitReason.BACK_PRESS)
                    return
                }
                // The callback disables and forgets itself before re-dispatching, so the
                // dispatcher passes the back press to the next enabled callback or the default
                // handling instead of coming back here.
                isEnabled = false
                verticalPlayerBackCallback = null
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
        verticalPlayerBackCallback?.let {
            activity.onBackPressedDispatcher.addCallback(owner, it)
        }
    }

    /**
     * A dismissed player and a failed open both restore the trigger the same way.
     */
    override fun onPlayerDismissCompleted() {
        restoreTriggerAfterPlayerPresentation()
    }

    override fun onPlayerOpeningFailed() {
        restoreTriggerAfterPlayerPresentation()
    }

    /**
     * Stops the loading state and re-enables the trigger items.
     */
    override fun stopLoader() {
        // Unlike a player dismissal, this does not re-show cover images or restart video covers.
        onLoadingStopped()
        restoreTriggerInteraction()
    }

    /** Variant-specific teardown when loading stops */
    protected open fun onLoadingStopped() {}

    /**
     * Re-enables item clicks once loading stops or the player presentation ends.
     */
    protected open fun restoreTriggerInteraction() {
        // enableItems changes only view holders that are currently bound, so items bound later
        // keep whatever clickability their adapter gives them.
        enableItems(true)
    }

    /**
     * Lets variants re-show their cover images once the player presentation ends.
     */
    protected open fun restoreVisibleCoverImages() {}

    /**
     * Called when the player is dismissed or fails to open: restores the trigger
     * and lets its video covers start again once no modal player is visible.
     */
    private fun restoreTriggerAfterPlayerPresentation() {
        // Restoration order: end loading, re-enable taps, re-show covers, then restart videos in a
        // later message.
        onLoadingStopped()
        restoreTriggerInteraction()
        restoreVisibleCoverImages()
        // Deferred so the player presentation has ended before video covers restart.
        post {
            // Videos restart only if the trigger is still attached and shown and neither player is
            // visible. Each cover is unblocked first, since it was blocked while the player was
            // up.
            if (isAttachedToWindow && isShown && !isModalPlayerVisible()) {
                val layoutManager = layoutManager ?: return@post
                for (index in 0 until layoutManager.childCount) {
                    val child = layoutManager.getChildAt(index) ?: continue
                    val videoCoverView = child as? VideoCoverView
                        ?: findVideoCoverView(child)
                    videoCoverView?.unblockVideoStartAfterPlayerDismiss()
                }
                // Zeroing the throttle timestamp means the next scroll or pre-draw check is not
                // skipped by the 200 ms window.
                lastVideoManagementTimeMs = 0L
                notifyVisibleItemsToManageVideos()
            }
        }
    }

    /**
     * Measured with SystemClock.elapsedRealtime, and 0 means never run.
     */
    private var lastVideoManagementTimeMs = 0L

    private fun updateVideoManagementIfNeeded() {
        val currentTime = SystemClock.elapsedRealtime()
        // For example, with the last run at 1000 ms, a call at 1150 ms is skipped because 150 <
        // 200, and a call at 1210 ms runs and records 1210.
        if (currentTime - lastVideoManagementTimeMs < VIDEO_MANAGEMENT_THROTTLE_MS) return
        lastVideoManagementTimeMs = currentTime
        notifyVisibleItemsToManageVideos()
    }

    /**
     * Manages video playback for all visible video covers.
     * Stops covers that are not visible enough and starts visible ones,
     * limited to the number of videos this widget may still play.
     */
    private fun notifyVisibleItemsToManageVideos() {
        // The method runs in phases: find covers, measure visibility along the scroll axis, stop
        // everything if a modal player is showing, stop covers under 75% visible, then start
        // qualifying covers in adapter order up to the free slots.
        val layoutManager = layoutManager ?: return
        val childCount = layoutManager.childCount
        if (childCount == 0) return

        // Find all visible items that have video covers and are visible at least 75%
        val visibleItemsWithVideo = mutableListOf<Pair<Int, VideoCoverView>>()
        val allVideoCoverViews = LinkedHashSet<VideoCoverView>()
        val rect = Rect()

        // Determine scroll direction
        val isHorizontal = when (layoutManager) {
            is GridLayoutManager -> layoutManager.orientation == RecyclerView.HORIZONTAL
            is LinearLayoutManager -> layoutManager.orientation == RecyclerView.HORIZONTAL
            else -> canScrollHorizontally(1) || canScrollHorizontally(-1)
        }

        // First pass: collect all VideoCoverViews and check visibility
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val videoCoverView = child as? VideoCoverView ?: findVideoCoverView(child)

            if (videoCoverView != null) {
                allVideoCoverViews.add(videoCoverView)

                // getLocalVisibleRect returns false when the child is fully clipped. Zero-sized
                // children are skipped before dividing by their size.
                if (child.getLocalVisibleRect(rect) && child.width > 0 && child.height > 0) {
                    // Visibility is measured along the scroll axis. For example, a child 300 px
                    // wide with a visible rect 240 px wide is 80% visible and qualifies; at 200 px
                    // it is 66.7% and gets stopped.
                    val visibilityPercent = if (isHorizontal) {
                        val visibleWidth = (rect.right - rect.left).coerceAtLeast(0)
                        (visibleWidth.toFloat() / child.width.toFloat()) * 100f
                    } else {
                        val visibleHeight = (rect.bottom - rect.top).coerceAtLeast(0)
                        (visibleHeight.toFloat() / child.height.toFloat()) * 100f
                    }

                    if (visibilityPercent >= 75f) {
                        val position = getChildAdapterPosition(child)
                        // Children without an adapter position are left out of the visible list,
                        // so the stop pass below stops them.
                        if (position != RecyclerView.NO_POSITION) {
                            visibleItemsWithVideo.add(position to videoCoverView)
                        }
                    }
                }
            }
        }

        // Calculate how many videos this widget can currently play
        val currentConfiguredVideoCount =
            VideoCoverManager.getActiveVideoCount(widgetId = widgetInstanceId)
        // For example, a cap of 3 with 2 active videos leaves 1 slot, and 5 active leaves 0 after
        // clamping, so nothing new starts.
        val availableSlots = (maxVideosCover - currentConfiguredVideoCount).coerceAtLeast(0)

        // While either player is visible, every cover found is stopped and none is started.
        if (VideoCoverPlaybackPolicy.shouldSuspendForModalPlayer(
                horizontalPlayerVisible = player?.isVisible == true,
                verticalPlayerVisible = findExistingVerticalPlayerView()?.isVisible == true
            )
        ) {
            allVideoCoverViews.forEach(VideoCoverView::stopVideoIfNeeded)
            return
        }

        // First: stop ALL videos that are NOT visible at 75%+
        for (videoCoverView in allVideoCoverViews) {
            // A cover stays running only if it appears among the children that were at least 75%
            // visible.
            val isVisible75 = visibleItemsWithVideo.any { it.second == videoCoverView }
            if (!isVisible75) {
                videoCoverView.stopVideoIfNeeded()
            }
        }

        // Second: start videos for visible items up to the available slots
        val sortedVisibleItems = visibleItemsWithVideo
            .filter { (_, view) -> view.hasVideoCover() }
            .sortedBy { it.first }

        // Visible covers are taken in ascending adapter position, so the lowest positions get the
        // free slots first. take(0) starts none.
        sortedVisibleItems.take(availableSlots).forEach { (_, view) ->
            view.checkAndStartVideoIfNeeded()
        }
    }

    /**
     * Uses the same policy check as the video pass, and it never creates a vertical player view.
     */
    private fun isModalPlayerVisible(): Boolean =
        VideoCoverPlaybackPolicy.shouldSuspendForModalPlayer(
            horizontalPlayerVisible = player?.isVisible == true,
            verticalPlayerVisible = findExistingVerticalPlayerView()?.isVisible == true
        )

    /**
     * Stops all video covers that are currently attached (no size filtering).
     * Used during click handling to avoid background playback.
     */
    private fun stopAttachedVideoCovers() {
        // Unlike the visibility pass, this stops covers on every attached child, including partly
        // visible ones.
        val layoutManager = layoutManager ?: return
        val childCount = layoutManager.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val videoCoverView = child as? VideoCoverView ?: findVideoCoverView(child)
            videoCoverView?.stopVideoIfNeeded()
        }
    }

    /**
     * Recursively searches for a VideoCoverView within a view hierarchy.
     * Stops at the first VideoCoverView found.
     */
    private fun findVideoCoverView(view: View): VideoCoverView? {
        // Depth-first search in child order that returns the first cover found, or null when the
        // subtree has none.
        if (view is VideoCoverView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child is VideoCoverView) return child
                val found = findVideoCoverView(child)
                if (found != null) return found
            }
        }
        return null
    }

    private fun trackVisibilityForFirstItem() {
        // Falls back to this whole view when the holder at position 0 is not bound.
        val firstItemView = this.findViewHolderForAdapterPosition(0)?.itemView ?: this
        val visible = firstItemView.getLocalVisibleRect(childRect)
        if (!visible) return

        // Only the vertical extent is measured here. For example, an item 200 px tall with 120 px
        // visible is 60% visible, which passes the 50% threshold but not 75%.
        val visibleHeight = childRect.bottom - childRect.top
        val clampedVisibleHeight = if (visibleHeight < 0) 0 else visibleHeight
        val percentageVisible =
            (clampedVisibleHeight.toFloat() / firstItemView.height.toFloat()) * 100

        // Nothing is reported until the item passes onScreen, the view and its ancestors are
        // shown, and at least one thumbnail has loaded.
        if (this.onScreen(firstItemView) && this.isShown && thumbnailLoadedCount > 0) {
            // Crossing 50% requests the lifecycle view event and sends the component-visible
            // trigger event to the analytics listener.
            if (percentageVisible >= 50 && !viewed50) {
                viewed50 = true
                // Viewed 50%
                requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_VIEW_50)

                viewModel.sendTriggerEvent(
                    eventName = JOINTrackingEvent.EVENT_COMPONENT_VISIBLE_50,
                    alias = init.alias,
                    storyId = null,
                    completion = { triggerAnalyticsModel ->
                        joinAnalyticsListener?.let { listener ->
                            val returnedType = JOINStoriesTriggerEventType.ComponentVisible50
                            triggerAnalyticsModel.eventType = returnedType
                            listener.onTriggerAnalyticsCallback(returnedType, triggerAnalyticsModel)
                        }
                    })
            }
            if (percentageVisible >= 75 && !viewed75) {
                viewed75 = true
                // Viewed 75%
                requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_VIEW_75)

                viewModel.sendTriggerEvent(eventName = JOINTrackingEvent.EVENT_COMPONENT_VISIBLE_75,
                    alias = init.alias,
                    storyId = null,
                    completion = { triggerAnalyticsModel ->
                        joinAnalyticsListener?.let { listener ->
                            val returnedType = JOINStoriesTriggerEventType.ComponentVisible75
                            triggerAnalyticsModel.eventType = returnedType
                            listener.onTriggerAnalyticsCallback(returnedType, triggerAnalyticsModel)
                        }
                    })
            }

            // The 100% threshold only requests a lifecycle event and sends no trigger analytics.
            if (percentageVisible >= 100 && !viewed100Fired) {
                viewed100Fired = true
                requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_VIEW_100)
            }
        }
    }

    /**
     * Closes the FeedPlayer if one is attached, and does nothing when none is.
     */
    fun dismissPlayer() {
        player?.closeFeed()
    }

    /**
     * Story IDs of the trigger's player stories, in display order.
     */
    internal open fun widgetPlayerStoryOrder(): List<String> =
        triggerPlayerStories.map(TriggerValue::id)

    /** Stories currently shown by the trigger and handed to the player. */
    private var triggerPlayerStories: List<TriggerValue> = emptyList()
    /**
     * Stays empty until a tap resolves the widget, then holds the read settings used in the
     * content revision.
     */
    private var triggerResumeConfigurationRevision = ""

    /**
     * With no stories, joinToString still emits the prefix, so version "7" and revision "r" give
     * "7|r|".
     */
    private fun triggerPlayerContentRevision(): String =
        triggerPlayerStories.joinToString(
            separator = "|",
            prefix = "$widgetVersion|$triggerResumeConfigurationRevision|",
        ) { story ->
            story.id
        }

    /** Stores the story snapshot shown by the trigger. */
    internal fun configureTriggerPlayerStories(stories: List<TriggerValue>) {
        // Stores the list reference as given, and both the player order and the content revision
        // read from it.
        triggerPlayerStories = stories
    }

    /**
     * Clears the trigger's stories, cover counts and adapter, and hides it.
     */
    internal fun clearDisplayedTrigger() {
        // Setting the adapter to null also makes maybeSendThumbnailReady and enableItems return
        // early until a new adapter is set.
        configureTriggerPlayerStories(emptyList())
        storyCount = 0
        updateConfiguredCoverCounts(emptyList())
        adapter = null
        setVisibility(View.GONE)
    }

    /**
     * The vertical player keeps the items' read state; other players get
     * the items with their read state cleared.
     */
    internal fun configureTriggerReadPolicy(items: List<TriggerItem>): List<TriggerItem> =
        if (playerConfiguration.playerType == PlayerType.VERTICAL) {
            // Items are returned unchanged for the vertical player. Other players get copies with
            // flowReadState set to null.
            items
        } else {
            items.map { it.copy(flowReadState = null) }
        }

    internal fun sendEvent(
        event: JOINTrackingEvent,
        storyId: String? = null,
        onSent: (() -> Unit)? = null
    ) {
        // The payload is built when the event is sent, so it reflects the current counters, height
        // and configuration.
        val payload = buildWidgetAnalyticsPayload()
        viewModel.sendWidgetEvent(
            event = event,
            widgetPayload = payload,
            storyId = storyId,
            completion = SendEventHandler(onSent, this)
        )
    }

    /**
     * height is read when the payload is built and is 0 before layout. widgetDurationDisplayed
     * carries the start timestamp, not an elapsed time.
     */
    internal fun buildWidgetAnalyticsPayload() = WidgetAnalyticsPayload(
        widgetId = widgetId,
        widgetAlias = init.alias,
        widgetVersion = widgetVersion,
        widgetType = widgetType,
        widgetPlayerType = playerConfiguration.playerType.toWidgetPlayerType(),
        widgetShape = widgetShape,
        widgetLayout = widgetLayout,
        widgetStoryCount = storyCount,
        widgetClickCount = clickCount,
        widgetIsScrollable = isWidgetScrollableHorizontally(),
        widgetVideoCoverCount = configuredVideoCoverCount,
        widgetStaticCoverCount = configuredImageCoverCount,
        widgetElementHeight = height,
        widgetDataLoadedSource = dataLoadedSource,
        widgetDataLoadingTime = dataLoadedTime,
        widgetDurationDisplayed = durationDisplayedStartTime,
        widgetErrorCode = errorCode,
        widgetErrorMessage = errorMessage,
        widgetPageName = init.pageName,
        widgetProductId = init.productId
    )

    /**
     * The key is refreshed before each request so the orchestrator applies the current key's
     * rules, for example starting at data-loaded when the initialized event was already sent for
     * that key.
     */
    protected fun requestLifecycleEvent(event: JOINTrackingEvent) {
        updateLifecycleKey()
        lifecycleEvents.request(event)
    }

    /**
     * A blank key still updates the orchestrator but sends nothing. Because the key set is shared
     * across instances, two views with the same key send the initialized event only once in the
     * process.
     */
    private fun maybeSendInitialized() {
        val key = widgetInitializationKey()
        lifecycleEvents.updateKey(key)
        if (key.isBlank()) return
        if (sentInitializedWidgetKeys.add(key)) {
            requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_INITIALIZED)
        }
    }

    private fun updateLifecycleKey() {
        lifecycleEvents.updateKey(widgetInitializationKey())
    }

    private fun widgetInitializationKey(): String {
        // A blank alias gives an empty key. Otherwise null page name and product id become empty
        // segments, so alias "home" gives "home|type|shape|layout||".
        if (init.alias.isBlank()) return ""
        return listOf(
            init.alias,
            widgetType,
            widgetShape,
            widgetLayout,
            init.pageName.orEmpty(),
            init.productId.orEmpty()
        ).joinToString("|")
    }

    // Stable per-widget instance id to scope video management per instance
    internal val widgetInstanceId: String = "widget_" + System.identityHashCode(this)

    /**
     * Counts a loaded thumbnail and checks whether the thumbnail-ready event can be sent.
     */
    internal fun onThumbnailLoaded() {
        // Each load may complete the thumbnail-ready condition, so the check runs on every call.
        thumbnailLoadedCount++
        maybeSendThumbnailReady()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Callbacks with no movement are ignored, since RecyclerView can report (0, 0) after a
            // layout.
            if (dx == 0 && dy == 0) return
            // Video management runs for programmatic scrolls too; only the analytics below are
            // skipped.
            updateVideoManagementIfNeeded()
            if (isProgrammaticScroll) return

            // Only track scroll interactions when user has already viewed 50% of the widget
            if (viewed50) {
                // Track widget scroll interaction
                sendEvent(JOINTrackingEvent.EVENT_WIDGET_SCROLLED)
                // Stop listening once the scroll has been tracked; removal is deferred
                // until after the current scroll dispatch
                val listener = this
                // Removal is posted so the listener list is not changed during dispatch.
                // reinitValues adds the listener back for a new session.
                post { removeOnScrollListener(listener) }
            }
        }
    }

    /**
     * Returning true lets every draw proceed; the listener only observes.
     */
    private val visibilityListener = ViewTreeObserver.OnPreDrawListener {
        handlePreDraw()
        true
    }

    /**
     * Scrolls of an enclosing container do not reach onScrolled, so this listener runs the same
     * checks for them.
     */
    private val parentScrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener { handlePreDraw() }

    /**
     * Runs on every pre-draw. Video updates are throttled, but the first-item visibility check is
     * not.
     */
    private fun handlePreDraw() {
        updateVideoManagementIfNeeded()
        trackVisibilityForFirstItem()
    }

    /**
     * Thumbnail readiness is retried on each global layout, and the listener removes itself once
     * the event has been requested.
     */
    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            maybeSendThumbnailReady()
        }

    /**
     * The view starts hidden. Code that renders the trigger has to set it visible.
     */
    init {
        setVisibility(View.GONE)
        addOnScrollListener(scrollListener)
    }

    /**
     * For example, with 3 items visible, 2 loaded thumbnails keep waiting, and the third triggers
     * the event, removes the layout listener and runs the first-item visibility check.
     */
    private fun maybeSendThumbnailReady() {
        val currentAdapter = adapter ?: return
        if (!storiesFetched || currentAdapter.itemCount <= 0) return
        val targetCount = ensureThumbnailReadyTargetCount(currentAdapter.itemCount)
        if (targetCount <= 0) return
        if (thumbnailLoadedCount < targetCount) return

        requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_THUMBNAIL_READY)

        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)

        trackVisibilityForFirstItem()
    }

    private fun ensureThumbnailReadyTargetCount(totalCount: Int): Int {
        // The target is recomputed when it is unset (-1), 0, or larger than the current item
        // count. For example, with -1 and 4 of 10 items visible it becomes 4. If no items are
        // visible it stays unchanged, and the caller waits.
        if (thumbnailReadyTargetCount !in 1..totalCount) {
            computeVisibleItemCount()
                .takeIf { it > 0 }
                ?.let { thumbnailReadyTargetCount = it.coerceAtMost(totalCount) }
        }
        return thumbnailReadyTargetCount
    }

    private fun computeVisibleItemCount(): Int {
        // GridLayoutManager extends LinearLayoutManager, so grids are counted too. Any other
        // manager yields 0, which means thumbnail-ready is never requested.
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return 0
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return 0
        }

        // For example, first visible item 2 and last 5 give 4 visible items.
        return (last - first + 1).coerceAtLeast(0)
    }

    /**
     * The flag covers only the synchronous scrollToPosition call; callbacks that arrive after it
     * returns see false.
     */
    internal fun programmaticScroll(position: Int) {
        isProgrammaticScroll = true
        scrollToPosition(position)
        isProgrammaticScroll = false
    }

    private fun isNetworkConnected(): Boolean {
        // Returns false when there is no active network.
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    protected fun isWidgetScrollableHorizontally(): Boolean {
        // Returns false when no layout manager is set.
        return layoutManager?.canScrollHorizontally() ?: false
    }

    /**
     * Resets the session and then forces a fetch, leaving storiesFetched false, so a later init
     * assignment fetches again.
     */
    fun refresh() {
        reinitValues()
        // Event Data Configuration
        durationDisplayedStartTime = System.currentTimeMillis()

        fetchStories(init, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observe read-state revisions while attached.
        flowReadObservation?.cancel()
        // Any earlier collector is cancelled first, so a repeated attach never runs two
        // collectors. The job runs in the shared main scope and is cancelled on detach.
        flowReadObservation = JOINGraph.mainLocalScope.launch {
            viewModel.flowResumeStore.readRevision
                .collect { refreshFlowReadState() }
        }

        durationDisplayedStartTime = System.currentTimeMillis()

        // Listeners are registered per attachment and removed in onDetachedFromWindow.
        viewTreeObserver.addOnPreDrawListener(visibilityListener)
        viewTreeObserver.addOnScrollChangedListener(parentScrollChangedListener)

        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Sending the initialized event here covers an init that was assigned before the view was
        // attached.
        JOINStories.initPlayer(context)
        maybeSendInitialized()
    }

    override fun onDetachedFromWindow() {
        flowReadObservation?.cancel()
        flowReadObservation = null
        viewTreeObserver.removeOnPreDrawListener(visibilityListener)
        viewTreeObserver.removeOnScrollChangedListener(parentScrollChangedListener)
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        // Releases the video slot bookkeeping held under this instance's id.
        VideoCoverManager.clearWidget(widgetId = widgetInstanceId)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        // VISIBLE restarts the display timer, INVISIBLE changes nothing, and GONE starts a new
        // analytics session through reinitValues.
        when (visibility) {
            View.VISIBLE -> {
                durationDisplayedStartTime = System.currentTimeMillis()
            }

            View.INVISIBLE -> {
                // Do nothing.
            }

            View.GONE -> {
                // Removing before adding keeps a single registration of each listener.
                viewTreeObserver.removeOnPreDrawListener(visibilityListener)
                viewTreeObserver.removeOnScrollChangedListener(parentScrollChangedListener)

                viewTreeObserver.addOnPreDrawListener(visibilityListener)
                viewTreeObserver.addOnScrollChangedListener(parentScrollChangedListener)

                reinitValues()
            }
        }
    }

    // Load general Stories and StoryPlayer Configurations
    protected fun fetchStories(
        value: JOINStoriesInit,
        force: Boolean
    ) {
        // Records the start time for calculateDataLoadedTime. Each response goes to handleState,
        // and the stories-fetched trigger event is sent only for forced fetches.
        dataLoadingStartTime = System.currentTimeMillis()

        viewModel.fetchTriggerStories(
            alias = value.alias,
            force = force,
            maxStories = value.maxStories,
            coverSize = coverSize,
            customParameters = value.customParameters,
            productId = value.productId
        ) { response ->
            handleState(response)
        }

        if (force) {
            viewModel.sendTriggerEvent(
                eventName = JOINTrackingEvent.EVENT_STORIES_FETCHED,
                alias = value.alias,
                storyId = null,
                completion = { triggerAnalyticsModel ->
                    joinAnalyticsListener?.let { listener ->
                        val returnedType = JOINStoriesTriggerEventType.StoriesFetched
                        triggerAnalyticsModel.eventType = returnedType
                        listener.onTriggerAnalyticsCallback(returnedType, triggerAnalyticsModel)
                    }
                })
        }
    }

    /**
     * Receives every TriggerState that fetchTriggerStories delivers for this view.
     */
    internal abstract fun handleState(state: TriggerState)

    /**
     * Forwards the value to the view model only when value.isRead is true.
     */
    internal fun setContentViewed(value: TriggerValue) {
        if (value.isRead) {
            viewModel.setContentViewed(value)
        }
    }

    /**
     * Runs in the shared main scope, not the view's lifecycle. The callback fires only when the
     * stored state says viewed and value.isRead is true.
     */
    internal fun isContentViewed(value: TriggerValue, onContentViewed: () -> Unit) {
        JOINGraph.mainLocalScope.launch {
            val isViewed = viewModel.isContentViewed(value)
            if (isViewed && value.isRead) {
                onContentViewed.invoke()
            }
        }
    }

    /**
     * Orders unread stories before read ones, each group by cover story position.
     */
    internal fun sortItemsByHistory(items: List<TriggerItem>): List<TriggerItem> {
        // compareBy places null before false and false before true, so the order is null, unread,
        // then read, each group by cover story position. For example, [(read, 0), (unread, 2),
        // (unread, 1)] becomes unread 1, unread 2, read 0.
        return items.map {
            Triple(it, it.isRead, it.coverStory.position)
        }.sortedWith(
            compareBy<Triple<TriggerItem, Boolean?, Int>> { it.second }.thenBy { it.third }
        ).map {
            it.first
        }
    }

    /**
     * Convenience animation for appearance on center: grows from a tiny scale at the start view's center
     */
    protected fun animateAppearanceFromCenter(
        startView: View,
        targetView: View,
        onFinish: () -> Unit
    ) {
        // If the start view has no visible area, the method finishes at once without animating.
        val startRect = Rect()
        if (!startView.getGlobalVisibleRect(startRect)) {
            onFinish()
            return
        }

        // When the target is not yet laid out, a one-shot layout-change listener does the same
        // measuring after the next layout.
        val startIfReady = {
            if (targetView.isLaidOut && !targetView.isLayoutRequested) {
                val targetRect = Rect()
                if (!targetView.getGlobalVisibleRect(targetRect)) {
                    onFinish()
                } else {
                    val parent = targetView.parent as? ViewGroup
                    if (parent == null) {
                        onFinish()
                    } else {
                        val parentLoc = IntArray(2)
                        parent.getLocationOnScreen(parentLoc)
                        // Centers are made relative to the parent so the translation moves the
                        // target's center onto the start's center. For example, a start center at
                        // (100, 400) and a target center at (300, 600) give a translation of
                        // (-200, -200).
                        val startCx = startRect.exactCenterX() - parentLoc[0]
                        val startCy = startRect.exactCenterY() - parentLoc[1]
                        val targetCx = targetRect.exactCenterX() - parentLoc[0]
                        val targetCy = targetRect.exactCenterY() - parentLoc[1]

                        // Start nearly invisible and grow to full size
                        // Pivot to center for scale
                        targetView.pivotX = (targetView.width / 2f)
                        targetView.pivotY = (targetView.height / 2f)
                        // The animation grows from 0.01 scale to full size about the view's
                        // center.
                        targetView.scaleX = CARD_OPEN_START_SCALE
                        targetView.scaleY = CARD_OPEN_START_SCALE
                        targetView.translationX = startCx - targetCx
                        targetView.translationY = startCy - targetCy

                        targetView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(150L)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                // onFinish runs from onAnimationEnd. The cancel callback does
                                // nothing on its own.
                                override fun onAnimationEnd(animation: Animator) {
                                    onFinish()
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .start()
                    }
                }
            } else {
                targetView.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed on the first callback, so this path runs once.
                        targetView.removeOnLayoutChangeListener(this)

                        val targetRect = Rect()
                        if (!targetView.getGlobalVisibleRect(targetRect)) {
                            onFinish()
                            return
                        }

                        val parent = targetView.parent as? ViewGroup
                        if (parent == null) {
                            onFinish()
                            return
                        }

                        val parentLoc = IntArray(2)
                        // Positions are computed relative to the parent
                        parent.getLocationOnScreen(parentLoc)
                        val startCx = startRect.exactCenterX() - parentLoc[0]
                        val startCy = startRect.exactCenterY() - parentLoc[1]
                        val targetCx = targetRect.exactCenterX() - parentLoc[0]
                        val targetCy = targetRect.exactCenterY() - parentLoc[1]

                        targetView.pivotX = (targetView.width / 2f)
                        targetView.pivotY = (targetView.height / 2f)
                        targetView.scaleX = CARD_OPEN_START_SCALE
                        targetView.scaleY = CARD_OPEN_START_SCALE
                        targetView.translationX = startCx - targetCx
                        targetView.translationY = startCy - targetCy

                        targetView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(150L)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    onFinish()
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .start()
                    }
                })
            }
        }
        startIfReady()
    }

    /**
     * Convenience animation for appearance: grows the target view from the start rect into place
     */
    protected fun animateAppearance(startView: View, targetView: View, onFinish: () -> Unit) {
        // If the start view has no visible area, the method finishes at once.
        val startRect = Rect()
        if (!startView.getGlobalVisibleRect(startRect)) {
            onFinish()
            return
        }

        val startIfReady = {
            if (targetView.isLaidOut && !targetView.isLayoutRequested) {
                val targetRect = Rect()
                if (!targetView.getGlobalVisibleRect(targetRect)) {
                    onFinish()
                } else {
                    val parent = targetView.parent as? ViewGroup
                    if (parent == null) {
                        onFinish()
                    } else {
                        val parentLoc = IntArray(2)
                        parent.getLocationOnScreen(parentLoc)
                        val startCx = startRect.exactCenterX() - parentLoc[0]
                        val startCy = startRect.exactCenterY() - parentLoc[1]
                        val targetCx = targetRect.exactCenterX() - parentLoc[0]
                        val targetCy = targetRect.exactCenterY() - parentLoc[1]

                        // The smaller of the two ratios makes the scaled target fit inside the
                        // start rect. For example, a 100x150 start and a 400x300 target give 0.25
                        // and 0.5, so the scale starts at 0.25.
                        val scaleX = startRect.width().toFloat() / targetView.width.toFloat()
                        val scaleY = startRect.height().toFloat() / targetView.height.toFloat()
                        val initialScale = min(scaleX, scaleY)

                        targetView.pivotX = (targetView.width / 2f)
                        targetView.pivotY = (targetView.height / 2f)
                        targetView.scaleX = initialScale
                        targetView.scaleY = initialScale
                        targetView.translationX = startCx - targetCx
                        targetView.translationY = startCy - targetCy

                        targetView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(150L)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    onFinish()
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .start()
                    }
                }
            } else {
                targetView.addOnLayoutChangeListener(object :
                    View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed on the first callback, so the deferred path runs once.
                        targetView.removeOnLayoutChangeListener(this)

                        val targetRect = Rect()
                        if (!targetView.getGlobalVisibleRect(targetRect)) {
                            onFinish()
                            return
                        }

                        val parent = targetView.parent as? ViewGroup
                        if (parent == null) {
                            onFinish()
                            return
                        }

                        val parentLoc = IntArray(2)
                        // Positions are computed relative to the parent
                        parent.getLocationOnScreen(parentLoc)
                        val startCx = startRect.exactCenterX() - parentLoc[0]
                        val startCy = startRect.exactCenterY() - parentLoc[1]
                        val targetCx = targetRect.exactCenterX() - parentLoc[0]
                        val targetCy = targetRect.exactCenterY() - parentLoc[1]

                        // Same fitting rule as the laid-out path: the smaller width or height
                        // ratio is the starting scale.
                        val scaleX = startRect.width().toFloat() / targetView.width.toFloat()
                        val scaleY = startRect.height().toFloat() / targetView.height.toFloat()
                        val initialScale = min(scaleX, scaleY)

                        targetView.pivotX = (targetView.width / 2f)
                        targetView.pivotY = (targetView.height / 2f)
                        targetView.scaleX = initialScale
                        targetView.scaleY = initialScale
                        targetView.translationX = startCx - targetCx
                        targetView.translationY = startCy - targetCy

                        targetView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .translationX(0f)
                            .translationY(0f)
                            .setDuration(150L)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    onFinish()
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .start()
                    }
                })
            }
        }
        startIfReady()
    }

    /**
     * Convenience animation for clicking a cover: Point to Point.
     * Moves an overlay copy of the start view's image to the target view's position and size.
     */
    protected fun animateCoverTransition(
        startView: ImageView,
        endView: View,
        duration: Long = 150L,
        onFinish: () -> Unit
    ) {
        // The overlay needs a ViewGroup root; without one, or with no visible start area or
        // drawable, the method finishes without animating.
        val rootGroup = rootView as? ViewGroup
        if (rootGroup == null) {
            onFinish()
            return
        }
        val startRect = Rect()
        if (!startView.getGlobalVisibleRect(startRect)) {
            onFinish()
            return
        }

        val drawable = startView.drawable
        if (drawable == null) {
            onFinish()
            return
        }

        val startAnimation = {
            // Get start bounds relative to the root view
            val parentLoc = IntArray(2)
            rootGroup.getLocationOnScreen(parentLoc)

            val startX = startRect.left - parentLoc[0]
            val startY = startRect.top - parentLoc[1]
            val startW = startRect.width()
            val startH = startRect.height()

            // Create overlay clone
            val animView = ImageView(context)
            animView.scaleType = startView.scaleType

            // Reuse the cover's drawable
            animView.setImageDrawable(drawable)

            // Add to container
            val lp = ViewGroup.LayoutParams(startW, startH)
            animView.layoutParams = lp
            animView.x = startX.toFloat()
            animView.y = startY.toFloat()

            // Ensure it's drawn on top of everything else in the root view
            animView.elevation = 1000f
            animView.translationZ = 1000f
            animView.bringToFront()

            rootGroup.addView(animView)

            // Measure/Layout end view to get target position
            if (endView.isLaidOut && !endView.isLayoutRequested) {
                val endRect = Rect()
                endView.getGlobalVisibleRect(endRect)

                val endLoc = IntArray(2)
                rootGroup.getLocationOnScreen(endLoc)
                val endX = endRect.left - endLoc[0]
                val endY = endRect.top - endLoc[1]
                val endW = endRect.width()
                val endH = endRect.height()

                // Hide end view while the overlay moves into place
                endView.alpha = 0f

                // Scale is animated as end size over start size. For example, 100x100 to 300x400
                // gives 3 on x and 4 on y.
                animView.animate()
                    .x(endX.toFloat())
                    .y(endY.toFloat())
                    .scaleX(endW.toFloat() / startW.toFloat())
                    .scaleY(endH.toFloat() / startH.toFloat())
                    .setDuration(duration)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            rootGroup.removeView(animView)
                            // The end view is hidden while the overlay moves and is shown again
                            // only after the overlay has been removed.
                            endView.alpha = 1f
                            onFinish()
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .start()

            } else {
                // If the end view is still not laid out when this runs, the overlay is removed and
                // onFinish runs without animating.
                rootGroup.removeView(animView)
                onFinish()
            }
        }
        if (endView.isLaidOut && !endView.isLayoutRequested) {
            startAnimation()
        } else {
            endView.post { startAnimation() }
        }
    }

    /**
     * Convenience animation for clicking a cover: Point to Point with explicit rounded-corner morphing.
     */
    protected fun animateCoverTransitionWithCorners(
        startView: ImageView,
        endView: View,
        startCornerRadiusPx: Float,
        endCornerRadiusPx: Float,
        duration: Long = 150L,
        onFinish: () -> Unit
    ) {
        val rootGroup = rootView as? ViewGroup
        if (rootGroup == null) {
            onFinish()
            return
        }
        val startRect = Rect()
        if (!startView.getGlobalVisibleRect(startRect)) {
            onFinish()
            return
        }

        val drawable = startView.drawable
        if (drawable == null) {
            onFinish()
            return
        }

        // The runner adds the rounded overlay to the root and morphs its bounds and corner radius
        // from the start cover onto the end view.
        val startAnimation = CoverTransitionRunner(
            startBounds = startRect,
            startDrawable = drawable,
            startCornerRadiusPx = startCornerRadiusPx,
            startView = startView,
            endView = endView,
            endCornerRadiusPx = endCornerRadiusPx,
            duration = duration,
            root = rootGroup,
            onFinish = onFinish,
            triggerView = this
        )
        // As in animateCoverTransition, the runner starts at once when the end view is laid out,
        // and otherwise after the end view's next posted message.
        if (endView.isLaidOut && !endView.isLayoutRequested) {
            startAnimation()
        } else {
            endView.post { startAnimation() }
        }
    }

    /**
     * Checks if the given view is likely on the screen.
     */
    private fun onScreen(view: View): Boolean {
        // Uses the whole display's metrics from Resources.getSystem(). It returns false when the
        // view lies fully left of, above or past the display, and also when x or y is exactly 0.
        // For example, a view at y = 0 counts as off screen.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        return x != 0 &&
                x < screenWidth &&
                x + view.width > 0 &&
                y != 0 && y < screenHeight &&
                y + view.height > 0
    }

    /**
     * A cover counts as valid only when it is non-null, has a size and is shown.
     */
    protected fun isValidTargetCover(cover: ImageView?): Boolean {
        return cover != null && cover.width > 0 && cover.height > 0 && cover.isShown
    }

    /**
     * Resolves the target cover view for a given position.
     * If not available, scrolls to it and retries.
     */
    protected fun <VH> resolveTargetCover(
        position: Int,
        retries: Int = 3,
        holderProvider: (Int) -> VH?,
        coverProvider: (VH) -> ImageView?,
        onResolved: (VH?, ImageView?) -> Unit
    ) {
        // Makes up to retries + 1 lookups, scrolling to the position and waiting one posted
        // message between them. For example, with retries 3 the fourth lookup calls onResolved
        // even if the cover is still null or invalid.
        val viewHolder = holderProvider(position)
        val target = viewHolder?.let(coverProvider)

        if (isValidTargetCover(target) || retries <= 0) {
            onResolved(viewHolder, target)
            return
        }

        programmaticScroll(position)
        post {
            resolveTargetCover(position, retries - 1, holderProvider, coverProvider, onResolved)
        }
    }

    /**
     * Counts video (mp4) and image covers for the widget analytics payload.
     */
    internal fun updateConfiguredCoverCounts(stories: List<TriggerValue>) {
        // Covers are counted as video when coverType equals "mp4" in any case. For example, 5
        // stories with 2 mp4 covers give 2 video and 3 image.
        val videoCount = stories.count { it.coverType.equals("mp4", ignoreCase = true) }
        configuredVideoCoverCount = videoCount
        configuredImageCoverCount = (stories.size - videoCount).coerceAtLeast(0)
    }

    /**
     * Checks if the widget is disabled in the database and hides the widget if so.
     * Used for trigger widgets that use cache-first strategy.
     */
    protected suspend fun hideIfWidgetDisabled(widgetId: String): Boolean {
        // An empty id returns false without a lookup. A disabled widget hides the view and reports
        // an empty fetch to the listener.
        if (widgetId.isEmpty()) return false
        val widgetEntity = viewModel.getWidget(widgetId)
        val isDisabled = widgetEntity?.disabled == true
        if (isDisabled) {
            setVisibility(View.GONE)
            joinListener?.onTriggerFetchEmpty()
        }
        return isDisabled
    }

    /**
     * Updates the widget version from local DB.
     */
    protected suspend fun updateWidgetVersion(widgetId: String) {
        // A blank id or a missing entity leaves the version empty.
        if (widgetId.isBlank()) {
            widgetVersion = ""
            return
        }
        val widgetEntity = viewModel.getWidget(widgetId)
        widgetVersion = widgetEntity?.widgetVersion ?: ""
    }

    /**
     * For example, a start at 1000 ms and now at 1350 ms give 350. With no start recorded the
     * result is 0.
     */
    protected fun calculateDataLoadedTime(): Long {
        if (dataLoadingStartTime <= 0L) return 0L
        return System.currentTimeMillis() - dataLoadingStartTime
    }

    /**
     * Starts a new analytics session. Listeners are removed and then added again to avoid
     * duplicates. widgetId, storyCount, errorCode, errorMessage and the story snapshot are not
     * touched here.
     */
    private fun reinitValues() {
        viewTreeObserver.removeOnPreDrawListener(visibilityListener)
        viewTreeObserver.removeOnScrollChangedListener(parentScrollChangedListener)

        viewTreeObserver.addOnPreDrawListener(visibilityListener)
        viewTreeObserver.addOnScrollChangedListener(parentScrollChangedListener)

        removeOnScrollListener(scrollListener)
        addOnScrollListener(scrollListener)

        playerStartTime = 0L
        thumbnailLoadedCount = 0
        clickCount = 0
        viewed50 = false
        viewed75 = false
        viewed100Fired = false
        firstClick = false
        storiesFetched = false
        durationDisplayedStartTime = System.currentTimeMillis()
        dataLoadedTime = 0L
        dataLoadingStartTime = 0L
        widgetVersion = ""
        configuredVideoCoverCount = 0
        configuredImageCoverCount = 0
        // The orchestrator is reset, but sentInitializedWidgetKeys is not, so a key that already
        // sent the initialized event does not send it again.
        lifecycleEvents.resetForNewSession()

        thumbnailReadyTargetCount = -1
    }

    companion object {
        /**
         * Shared by every instance in the process and filled by maybeSendInitialized. reinitValues
         * does not clear it.
         */
        internal val sentInitializedWidgetKeys = mutableSetOf<String>()
        /**
         * Minimum gap between throttled video-management passes.
         */
        private const val VIDEO_MANAGEMENT_THROTTLE_MS = 200L
        /**
         * The starting scale used by animateAppearanceFromCenter.
         */
        private const val CARD_OPEN_START_SCALE = 0.01f
    }

    /**
     * Walks every adapter position, but only positions with a bound holder are changed.
     */
    protected fun enableItems(isEnable: Boolean) {
        adapter?.let { adapter ->
            (0 until adapter.itemCount).forEach { index ->
                findViewHolderForAdapterPosition(index)?.itemView?.isClickable = isEnable
            }
        }
    }

    /**
     * Interface for views that can manage video playback for visible video covers.
     * Implemented by trigger item views that show video covers.
     */
    interface VideoCoverView {
        /**
         * The base view calls these from its visibility pass, after taps and after player
         * dismissal. checkAndStartVideoIfNeeded is called only within the free slots, and only on
         * covers whose hasVideoCover returns true.
         */
        fun checkAndStartVideoIfNeeded()
        fun stopVideoIfNeeded()
        fun hasVideoCover(): Boolean

        /**
         * Allows the video to start again once the player presentation has ended.
         */
        fun unblockVideoStartAfterPlayerDismiss()
    }

    /**
     * feedAnimation is lazy, so the provider runs only if a launcher reads it, and then with the
     * request's position.
     */
    class TriggerLaunchRequest(
        val storyId: String,
        val storyLastPublishDate: Long,
        val position: Int,
        val widgetStoryOrder: List<String>?,
        val reorderedReadStories: Boolean,
        val onPlayerReady: () -> Unit,
        feedAnimationProvider: (Int) -> FeedAnimation
    ) {
        val feedAnimation: FeedAnimation by lazy { feedAnimationProvider(position) }
    }

    /**
     * Launchers are tried in list order, and the first whose handles returns true gets the
     * request.
     */
    interface TriggerPlayerLauncher {
        fun handles(playerType: PlayerType?): Boolean
        fun launch(request: TriggerLaunchRequest)
    }
}
