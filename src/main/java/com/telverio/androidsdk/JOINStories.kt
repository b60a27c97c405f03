package com.telverio.androidsdk

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.unwrapActivity
import com.telverio.androidsdk.internal.ui.feed.FeedPlayer
import com.telverio.androidsdk.internal.ui.verticalplayer.VerticalPlayerPreheater
import com.telverio.androidsdk.ui.JOINVerticalPlayerView

/**
 * This Object is used to run Vertical and Horizontal player.
 */

object JOINStories {
    const val tag = "TelveRio"
    private var player: FeedPlayer? = null

    /**
     * Volatile so that prefetchVerticalPlayer, called on any thread, sees the flag that init sets.
     */
    @Volatile
    private var initialized = false

    private var lifecycleCallbacksApplication: Application? = null

    /**
     * Initializes the SDK with only Join team id
     *
     * @param context The application or activity context
     * @param joinTeamId Join TeamId
     * @param segmentationValue Optional User segmentation value for targeting
     */
    fun init(context: Context, joinTeamId: String, segmentationValue: String? = null) {
        // apiKey is null on this path.
        initInternal(context, joinTeamId, apiKey = null, segmentationValue = segmentationValue)
    }

    /**
     * Initializes the SDK, requiring an additional join SDK key.
     *
     * @param context The application or activity context
     * @param joinTeamId Join TeamId
     * @param apiKey API Auth Key
     * @param segmentationValue Optional User segmentation value for targeting
     */
    fun initWithApiKey(
        context: Context,
        joinTeamId: String,
        apiKey: String,
        segmentationValue: String? = null
    ) {
        initInternal(context, joinTeamId, apiKey = apiKey, segmentationValue = segmentationValue)
    }

    /*This function attaches a hidden Horizontal player to the activity */
    internal fun initPlayer(context: Context) {
        val activity = context.getActivity()
        activity?.let {
            val parent: ViewGroup = it.findViewById(android.R.id.content) ?: return
            // A player already created for this same context is kept as is. Only a new host
            // context replaces it.
            if (player?.context == context) {
                return
            }
            // A player tagged "join_player_tag" is removed from this content view before the new
            // one is added.
            val joinPlayer = parent.findViewWithTag<FeedPlayer>("join_player_tag")
            if (joinPlayer != null) {
                parent.removeView(joinPlayer)
            }
            val newPlayer = FeedPlayer(context).also {
                it.id = R.id.join_feed_player
                it.tag = "join_player_tag"
                it.visibility = View.INVISIBLE
            }
            player = newPlayer
            // addView throws if the view still has a parent, so detach it first when it is not
            // attached to a window.
            newPlayer.removeFromParentIfNeeded()
            parent.addView(newPlayer)
        }
    }

    /*This function is used to show Horizontal player */
    fun startPlayer(
        context: Context,
        alias: String,
        customParameters: Map<String, String> = emptyMap(),
        productId: String? = null,
        configuration: PlayerConfiguration = PlayerConfiguration(),
        listener: JOINStoriesListener? = null,
        analyticsListener: JOINStoriesAnalyticsListener? = null,
    ) {
        // Returns silently when the context does not resolve to an activity.
        val activity = context.unwrapActivity() ?: return
        val parent: ViewGroup = activity.findViewById(android.R.id.content) ?: return

        val standaloneTag = "join_player_standalone_tag"
        // At most one standalone player per content view. A second call while one is present is
        // ignored.
        if (parent.findViewWithTag<FeedPlayer>(standaloneTag) != null) {
            return
        }

        val playerInstance = FeedPlayer(activity).apply {
            id = View.generateViewId()
            this.tag = standaloneTag
            triggerListener = null
            feedConfiguration = configuration
            joinListener = listener
            joinAnalyticsListener = analyticsListener
            visibility = View.INVISIBLE
        }

        // Attached before startStandalonePlayer, so the player starts with a parent in the
        // activity's content view.
        parent.addView(playerInstance)

        playerInstance.startStandalonePlayer(
            alias = alias,
            customParameters = customParameters,
            productId = productId
        )
    }

    /*This function is used to show Vertical player */
    fun showVerticalPlayer(
        context: Context,
        alias: String,
        maxStories: Int = -1,
        customParameters: Map<String, String> = emptyMap(),
        videoSizing: VerticalPlayerVideoSizing = VerticalPlayerVideoSizing.FIT,
        productId: String? = null,
        analyticsListener: JOINStoriesAnalyticsListener? = null,
        listener: JOINStoriesListener? = null,
        configuration: PlayerConfiguration = PlayerConfiguration(),
    ) {
        val activity = context.unwrapActivity() ?: return

        JOINVerticalPlayerView.showStandaloneDialog(
            activity = activity,
            alias = alias,
            maxStories = maxStories,
            customParameters = customParameters,
            videoSizing = videoSizing,
            productId = productId,
            analyticsListener = analyticsListener,
            joinListener = listener,
            customActionButtons = configuration.customActionButtons,
        )
    }

    /**
     * Prefetches the vertical player content for [alias], [customParameters] and [productId]
     * ahead of [showVerticalPlayer]. Does nothing before the SDK is initialized or for a blank alias.
     */
    @JvmStatic
    @JvmOverloads
    fun prefetchVerticalPlayer(
        context: Context,
        alias: String,
        customParameters: Map<String, String> = emptyMap(),
        productId: String? = null,
    ) {
        if (!initialized || alias.isBlank()) return
        // Only the application context is passed, so the prefetch holds no reference to the
        // caller's activity.
        VerticalPlayerPreheater.prefetch(
            context.applicationContext,
            JOINGraph.getViewModel(context.applicationContext),
            alias,
            customParameters,
            productId,
        )
    }

    fun dismissPlayer(context: Context) {
        // The hidden player is closed only when it was created for this context. The standalone
        // and vertical players are closed for any context that resolves to an activity.
        if (player?.context == context) {
            player?.closeFeed(exitType = StoryOrChapterExitReason.PROGRAMMATIC)
        }
        val activity = context.unwrapActivity() ?: return
        activity.findViewById<ViewGroup>(android.R.id.content)
            ?.findViewWithTag<FeedPlayer>("join_player_standalone_tag")
            ?.closeFeed(exitType = StoryOrChapterExitReason.PROGRAMMATIC)
        JOINVerticalPlayerView.dismissActiveVerticalPlayer(activity)
    }

    /**
     * Sets trackingUserId
     *
     * @param userId Set the tracking user Id.
     */
    fun setTrackingUserId(userId: String?) = JOINGraph.setTrackingUserId(userId)

    /**
     * Sending conversion
     *
     * @param conversionName Give the Conversion name.
     * @param conversionType Give the Conversion Type, type must not contain Spaces.
     */
    fun sendConversion(conversionName: String, conversionType: String) {
        // Only the space character is rejected: "add to cart" throws, "add_to_cart" passes.
        if (conversionType.contains(" ")) {
            throw IllegalArgumentException("The conversionType must not contain spaces")
        }
        JOINGraph.sendConversion(conversionName, conversionType)
    }

    /**
     * Sets SegmentationKey
     *
     * @param segmentationValue Set the segmentation Value.
     */
    fun setSegmentationKey(segmentationValue: String) = JOINGraph.setSegmentationKey(segmentationValue)

    //region Private functions
    private fun initInternal(
        context: Context,
        joinTeamId: String,
        apiKey: String?,
        segmentationValue: String?
    ) {
        JOINGraph.provide(context, joinTeamId, apiKey, segmentationValue)
        // Set only after JOINGraph.provide returns, so prefetchVerticalPlayer never sees true
        // before the graph exists.
        initialized = true
        registerLifecycleCallbacksIfNeeded(context)
    }

    private fun registerLifecycleCallbacksIfNeeded(context: Context) {
        // Only an Application context registers the lifecycle handler. An Activity context
        // initializes the graph without it.
        if (context is Application && context !== lifecycleCallbacksApplication) {
            context.registerActivityLifecycleCallbacks(JOINGraph.ActivityLifecycleHandler())
            lifecycleCallbacksApplication = context
        }
    }

    /**
     * Detaches only a view that is not attached to a window. An attached view keeps its parent.
     */
    private fun View.removeFromParentIfNeeded() {
        if (!isAttachedToWindow) {
            (parent as? ViewGroup)?.removeView(this)
        }
    }
    //endregion
}
