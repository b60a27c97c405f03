/*
 * Shows story triggers as a horizontal row of bubbles. The row is a RecyclerView, and TriggerState
 * updates from the base view drive it. handleState fills the shared base-view fields and merges
 * the user's BubbleConfiguration with the API one into finalBubbleConfiguration. It then installs
 * a BubbleTargetAdapter, whose holders bind each TriggerItem's cover story and route clicks to
 * onTriggerItemClicked. Read-state updates either re-sort the whole list or rebind single rows.
 * The FeedAnimation built per click moves the cover image between the bubble and the player page
 * on open and close.
 */
package com.telverio.androidsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.AnimationType
import com.telverio.androidsdk.BubbleConfiguration
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.WidgetDataSource
import com.telverio.androidsdk.internal.ui.feed.FeedAnimation
import com.telverio.androidsdk.internal.ui.trigger.bubble.BubbleView
import com.telverio.androidsdk.internal.ui.trigger.decoration.SlideItemDecoration
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerItem
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import com.telverio.androidsdk.internal.ui.trigger.model.positionForStory
import com.telverio.androidsdk.internal.utils.applyApiConfiguration
import kotlinx.coroutines.launch

class BubbleTriggerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseTriggerView(context, attrs, defStyleAttr) {

    /**
     * Assigning a new configuration does not update finalBubbleConfiguration at once, because the
     * merge runs in a coroutine. Until that coroutine completes, binds and spacing still read the
     * previous merged value.
     */
    var bubbleConfiguration : BubbleConfiguration = BubbleConfiguration()
        set(value) {
            field = value
            //update the final configuration asynchronously on the main scope
            JOINGraph.mainLocalScope.launch { updateFinalBubbleConfiguration() }
        }

    //configuration actually used by the view, combining the user's configuration with the api one
    internal var finalBubbleConfiguration: BubbleConfiguration = bubbleConfiguration

    /**
     * Gives a non-suspending read of the merged configuration for the item decoration lambda and
     * for view holder binding.
     */
    private fun getFinalBubbleConfigurationSync(): BubbleConfiguration = finalBubbleConfiguration

    //set the internal final configuration to the user's version or a new configuration by the sdk
    internal suspend fun updateFinalBubbleConfiguration(): Boolean {
       // On success, a non-null widget entity is merged into the user's configuration and a null
       // one falls back to the user's configuration unchanged. On failure,
       // finalBubbleConfiguration keeps its old value and false is returned, which handleState
       // treats as a reason to hide the view.
       return applyApiConfigurationToPlayer().onSuccess {
            finalBubbleConfiguration = it?.let { widgetEntity -> bubbleConfiguration.applyApiConfiguration(widgetEntity) } ?: bubbleConfiguration
        }.isSuccess
    }

    override var widgetType: String = "list-bubble"

    override var widgetShape: String = "bubble"

    override var widgetLayout: String = "list"

    /**
     * Kept as a field because restoreVisibleCoverImages needs its visible-position queries.
     */
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    /**
     * Cover dimensions reported for bubbles, 150 by 150.
     */
    override var coverSize: Pair<Int, Int> = Pair(150, 150)

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Turning off nested prefetch means no bubbles are bound ahead of being laid out.
        layoutManager.initialPrefetchItemCount = 0
        setLayoutManager(layoutManager)
    }

    override fun notifyIsLoaded() {
    }

    /**
     * All branches run on the main scope. Success and Error both record the load, report it and
     * merge the configuration before making the view visible. Success also installs the spacing
     * decoration and scrolls to the start, while Error marks the data as cached, sends a widget
     * error event and hides itself when there are no stories.
     */
    override fun handleState(state: TriggerState) {
        JOINGraph.mainLocalScope.launch {
            when (state) {
                is TriggerState.Success -> {
                    val stories = state.stories
                    val items = state.items
                    configureTriggerPlayerStories(stories)
                    dataLoadedTime = calculateDataLoadedTime()
                    widgetId = state.widgetId
                    updateWidgetVersion(widgetId)
                    storyCount = stories.size
                    maxVideosCover = stories.first().maxVideosCover
                    updateConfiguredCoverCounts(items.map { it.coverStory })
                    dataLoadedSource = WidgetDataSource.API
                    requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED)
                    joinListener?.onTriggerFetchSuccess(items.size)
                    // The data-loaded event and listener callback have already fired at this
                    // point, so a disabled widget is still reported as loaded before it hides.
                    if (hideIfWidgetDisabled(widgetId)) return@launch
                    //get final configuration
                    if (!updateFinalBubbleConfiguration()) {
                        visibility = View.GONE
                        return@launch
                    }
                    //make widget view visible and programmatically scroll to first bubble
                    visibility = View.VISIBLE
                    // widgetId has just been set, so setupUI can now add the decoration it skips
                    // while widgetId is empty.
                    setupUI()
                    programmaticScroll(0)
                    val readPolicyItems = configureTriggerReadPolicy(items)
                    // A null reorderedReadStories counts as false, so items keep the order from
                    // the read policy.
                    adapter = if (finalBubbleConfiguration.reorderedReadStories == true) {
                        BubbleTargetAdapter(sortItemsByHistory(readPolicyItems))
                    } else {
                        BubbleTargetAdapter(readPolicyItems)
                    }
                }
                is TriggerState.Error -> {
                    val stories = state.stories
                    val items = state.items
                    configureTriggerPlayerStories(stories)
                    dataLoadedTime = calculateDataLoadedTime()
                    widgetId = state.widgetId
                    updateWidgetVersion(widgetId)
                    storyCount = stories.size
                    updateConfiguredCoverCounts(items.map { it.coverStory })
                    dataLoadedSource = WidgetDataSource.CACHE
                    errorMessage = state.message
                    errorCode = state.code
                    requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED)
                    joinListener?.onTriggerFetchError(state.message)
                    sendEvent(JOINTrackingEvent.EVENT_WIDGET_ERROR)
                    if (hideIfWidgetDisabled(widgetId)) return@launch
                    // With no cached stories there is nothing to show, so the error state leaves
                    // the view gone.
                    if (stories.isEmpty()) {
                        visibility = View.GONE
                        return@launch
                    }
                    //get final configuration
                    if (!updateFinalBubbleConfiguration()) {
                        visibility = View.GONE
                        return@launch
                    }
                    //make widget view visible
                    visibility = View.VISIBLE
                    val readPolicyItems = configureTriggerReadPolicy(items)
                    adapter = if (finalBubbleConfiguration.reorderedReadStories == true) {
                        BubbleTargetAdapter(sortItemsByHistory(readPolicyItems))
                    } else {
                        BubbleTargetAdapter(readPolicyItems)
                    }
                }
                is TriggerState.Empty -> {
                    // Empty clears whatever is on screen rather than keeping the last list.
                    clearDisplayedTrigger()
                    joinListener?.onTriggerFetchEmpty()
                }
                is TriggerState.Loading -> Unit
            }
        }
    }

    /**
     * positionForStory yields -1 when no item holds the story, and in that case the view does not
     * scroll.
     */
    override fun updatePosition(storyId: String) {
        (adapter as? BubbleTargetAdapter)?.let { bubbleTargetAdapter ->
            bubbleTargetAdapter.positionForStory(storyId).takeIf { it != -1 }?.let {
                programmaticScroll(it)
            }
        }
    }

    /**
     * Flattens every trigger item's stories in adapter order, so the player order follows any
     * re-sorting by read history. With no bubble adapter it falls back to the base order.
     */
    override fun widgetPlayerStoryOrder(): List<String> {
        return (adapter as? BubbleTargetAdapter)?.items?.flatMap { triggerItem -> triggerItem.stories.map { it.id } }
            ?: super.widgetPlayerStoryOrder()
    }

    /**
     * Does nothing unless at least one item carries a flow read state. With reordering on, the
     * list is re-sorted and rebound from position 0; otherwise only the items with a flow read
     * state are rebound.
     */
    override fun refreshFlowReadState() {
        val bubbleTargetAdapter = adapter as? BubbleTargetAdapter ?: return
        if (bubbleTargetAdapter.items.none { it.flowReadState != null }) return
        if (finalBubbleConfiguration.reorderedReadStories == true) {
            bubbleTargetAdapter.updateItemsOrder(sortItemsByHistory(bubbleTargetAdapter.items), 0)
        } else {
            bubbleTargetAdapter.items.forEachIndexed { index, triggerItem ->
                if (triggerItem.flowReadState != null) {
                    bubbleTargetAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * An item without a flow read state is marked read once, and later calls for an already-read
     * story return before any re-sort. Items with a flow read state skip the marking but are
     * always re-sorted or rebound.
     */
    override fun contentViewed(storyId: String, position: Int) {
        val bubbleTargetAdapter = (adapter as? BubbleTargetAdapter) ?: return
        val targetPosition = bubbleTargetAdapter.positionForStory(storyId).takeIf { it != -1 } ?: return
        val triggerItem = bubbleTargetAdapter.items[targetPosition]
        val story = triggerItem.stories.find { it.id == storyId } ?: return
        if (triggerItem.flowReadState == null && story.isRead) return
        if (triggerItem.flowReadState == null) {
            story.isRead = true
            setContentViewed(story)
        }
        if (finalBubbleConfiguration.reorderedReadStories == true) {
            bubbleTargetAdapter.updateItemsOrder(sortItemsByHistory(bubbleTargetAdapter.items), 0)
        } else {
            adapter?.notifyItemChanged(targetPosition)
        }
    }

    /**
     * clickedBubble is the last bubble whose click listener fired, so only that bubble's loader
     * stops.
     */
    override fun onLoadingStopped() {
        clickedBubble?.stopLoading()
    }

    /**
     * Re-enables the last clicked bubble and drops the reference, so a later stopLoading or
     * restore does not touch it again.
     */
    override fun restoreTriggerInteraction() {
        super.restoreTriggerInteraction()
        clickedBubble?.isEnabled = true
        clickedBubble = null
    }

    private var clickedBubble: BubbleView? = null

    /**
     * Re-adding is guarded in setupUI, so repeated attaches never stack spacing decorations.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        //set up the item decoration if missing
        setupUI()
    }

    /**
     * Adds at most one decoration, and only after a widget id is known. The spacing lambda reads
     * the merged configuration each time, so later configuration changes take effect without
     * replacing the decoration; a null spacing becomes 12.
     */
    internal fun setupUI() {
        //add the item decoration spacing the bubbles
        if (itemDecorationCount < 1 && widgetId.isNotEmpty())
            addItemDecoration(SlideItemDecoration { getFinalBubbleConfigurationSync().thumbViewSpacing ?: 12 })
    }

    /**
     * Either end may be NO_POSITION when nothing is laid out, and then nothing is restored.
     * Positions in range whose holder is not found are skipped by the safe cast.
     */
    override fun restoreVisibleCoverImages() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        for (position in first..last) {
            (findViewHolderForAdapterPosition(position) as? BubbleTargetViewHolder)?.item?.prepareCoverImageForTransition()
        }
    }

    /**
     * Each new adapter instance sends the displayed and mounted events from its init. Reordering
     * reuses the instance through updateItemsOrder, so those events fire only when handleState
     * builds a new adapter.
     */
    internal inner class BubbleTargetAdapter(var items: List<TriggerItem>) : RecyclerView.Adapter<BubbleTargetViewHolder>() {

        init {
            requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DISPLAYED)
            // The analytics model is tagged as WidgetMounted and forwarded only when an analytics
            // listener is set.
            viewModel.sendTriggerEvent(JOINTrackingEvent.EVENT_WIDGET_MOUNTED, this@BubbleTriggerView.init.alias) { triggerAnalyticsModel ->
                joinAnalyticsListener?.let {
                    triggerAnalyticsModel.eventType = JOINStoriesTriggerEventType.WidgetMounted
                    it.onTriggerAnalyticsCallback(JOINStoriesTriggerEventType.WidgetMounted, triggerAnalyticsModel)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BubbleTargetViewHolder {
            val bubbleView = BubbleView(parent.context).apply {
                this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return BubbleTargetViewHolder(bubbleView)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Only the first bubble plays the configured animation. Every other position gets NONE,
         * which also stops the animation on a holder recycled from position 0.
         */
        override fun onBindViewHolder(holder: BubbleTargetViewHolder, position: Int) {
            if (items.isNotEmpty()) {
                holder.bind(items, position)
                holder.item.startAnimation(if (position == 0) finalBubbleConfiguration.animationType else AnimationType.NONE)
            }
        }

        /**
         * Stops any running animation before the holder is reused.
         */
        override fun onViewRecycled(holder: BubbleTargetViewHolder) {
            holder.item.startAnimation(AnimationType.NONE)
            super.onViewRecycled(holder)
        }

        /**
         * Replaces the list and rebinds a range starting at position that has the new list's
         * length; with position 0 and 5 items, positions 0 to 4 rebind.
         */
        fun updateItemsOrder(newItems: List<TriggerItem>, position: Int) {
            items = newItems
            notifyItemRangeChanged(position, newItems.size)
        }

        fun positionForStory(storyId: String): Int = this.items.positionForStory(storyId)
    }

    internal inner class BubbleTargetViewHolder(val item: BubbleView) : RecyclerView.ViewHolder(item) {

        /**
         * Binds the trigger's cover story. A null enableRead counts as enabled, so a read trigger
         * shows as viewed unless enableRead is explicitly false.
         */
        fun bind(items: List<TriggerItem>, position: Int) {
            val trigger = items[position]
            val story = trigger.coverStory
            item.setupUI(story, getFinalBubbleConfigurationSync()) {
                this@BubbleTriggerView.onThumbnailLoaded()
            }
            val enableRead = getFinalBubbleConfigurationSync().enableRead != false
            if (enableRead && trigger.isRead) {
                item.setContentViewed()
            } else {
                item.clearContentViewed()
            }
            // Remembers this bubble so loading can be stopped and interaction restored later. It
            // passes callbacks for the click animation, for stopping the loader and for building
            // the feed animation for the player position the caller provides.
            item.setOnClickListener {
                clickedBubble = item
                val reordered = finalBubbleConfiguration.reorderedReadStories == true
                val playerPosition = trigger.playerPosition
                this@BubbleTriggerView.onTriggerItemClicked(
                    story.id,
                    story.lastPublishDate,
                    story.analyticsId,
                    playerPosition,
                    reordered,
                    {
                        item.clickAnimation()
                    },
                    {
                        this@BubbleTriggerView.stopLoader()
                    },
                    { provided ->
                        createFeedAnimation(provided)
                    }
                )
            }

            // A viewed mark reported through this callback is still subject to enableRead,
            // matching the check above.
            this@BubbleTriggerView.isContentViewed(story) {
                if (enableRead) item.setContentViewed()
            }
        }

        //build the open and close animations between the bubble cover and the player
        private fun createFeedAnimation(playerPosition: Int): FeedAnimation {
            // openFeedAnimation finishes at once when the player page is missing. Otherwise it
            // runs two animations and calls onFinish only when both have reported. For example, if
            // the cover transition ends first the count is 1, and when the appearance ends it
            // reaches 2 and onFinish runs.
            return object : FeedAnimation {
                override fun openFeedAnimation(onFinish: () -> Unit) {
                    val contentView = this@BubbleTriggerView.player?.getContentPlayer(playerPosition)
                    if (contentView == null) {
                        onFinish()
                        return
                    }
                    item.prepareCoverImageForTransition()
                    val contentCoverImageView = contentView.coverImageView
                    // The player's own cover stays hidden until the flying cover lands, so the
                    // image never shows twice; it is made opaque again when the cover transition
                    // ends.
                    contentCoverImageView.alpha = 0f
                    var finishedAnimations = 0
                    val checkFinished = {
                        finishedAnimations++
                        if (finishedAnimations >= 2) {
                            onFinish()
                        }
                        Unit
                    }
                    this@BubbleTriggerView.animateCoverTransition(item.imageView, contentView.coverImageView) {
                        contentCoverImageView.alpha = 1f
                        checkFinished()
                    }
                    this@BubbleTriggerView.animateAppearance(item.imageView, contentView, checkFinished)
                }

                override fun closeFeedAnimation(onFinish: () -> Unit) {
                    // Closes toward the page the player is currently on. If there is no player or
                    // view pager, it falls back to the page that was opened.
                    val currentPlayerPosition = this@BubbleTriggerView.player?.viewPager?.currentItem ?: playerPosition
                    val contentView = this@BubbleTriggerView.player?.getContentPlayer(currentPlayerPosition)
                    if (contentView == null) {
                        this@BubbleTriggerView.restoreVisibleCoverImages()
                        onFinish()
                        return
                    }
                    // Maps the current player story back to a bubble position. When that fails,
                    // covers are restored and closing finishes without animation; the return
                    // inside run exits closeFeedAnimation.
                    val targetAdapterPosition = this@BubbleTriggerView.player?.storyIdAt(currentPlayerPosition)?.let { storyId ->
                        (this@BubbleTriggerView.adapter as? BubbleTargetAdapter)
                            ?.positionForStory(storyId)
                            ?.takeIf { it != -1 }
                    } ?: run {
                        this@BubbleTriggerView.restoreVisibleCoverImages()
                        onFinish()
                        return
                    }
                    this@BubbleTriggerView.resolveTargetCover(
                        position = targetAdapterPosition,
                        holderProvider = { adapterPosition ->
                            this@BubbleTriggerView.findViewHolderForAdapterPosition(adapterPosition) as? BubbleTargetViewHolder
                        },
                        coverProvider = { it.item.imageView }
                    ) { targetViewHolder, targetCoverImageView ->
                        fun restoreTargetCover() {
                            targetViewHolder?.item?.prepareCoverImageForTransition()
                            targetCoverImageView?.alpha = 1f
                        }
                        // Runs the same cover preparation on the target bubble before copying its
                        // image.
                        targetViewHolder?.item?.prepareCoverImageForTransition()
                        val contentCoverImageView = contentView.coverImageView
                        // Copies the bubble's image into the player cover through a new mutated
                        // drawable, so later changes on the copy are not shared through the
                        // bubble's drawable state.
                        targetCoverImageView?.drawable?.let { drawable ->
                            contentCoverImageView.setImageDrawable(drawable.constantState?.newDrawable()?.mutate() ?: drawable)
                        }
                        contentCoverImageView.visibility = View.VISIBLE
                        contentCoverImageView.alpha = 1f
                        val hasValidTarget = this@BubbleTriggerView.isValidTargetCover(targetCoverImageView)
                        // With a valid target only the cover flies back and the page is hidden.
                        // Without one, the page stays visible and fades and shrinks instead.
                        contentView.alpha = if (hasValidTarget) 0f else 1f
                        // finalizeClose can be reached from both the fallback and an animation's
                        // end, and this flag makes its reset and onFinish run once.
                        var didFinish = false
                        val finalizeClose: () -> Unit = {
                            if (!didFinish) {
                                didFinish = true
                                contentView.alpha = 1f
                                contentView.x = 0f
                                contentView.y = 0f
                                contentView.scaleX = 1f
                                contentView.scaleY = 1f
                                restoreTargetCover()
                                this@BubbleTriggerView.restoreVisibleCoverImages()
                                onFinish()
                            }
                            Unit
                        }
                        val fallbackRunnable = Runnable(finalizeClose)
                        // If neither 150 ms animation reports its end within 350 ms, the fallback
                        // still resets the page and finishes the close. Either end callback
                        // removes it.
                        this@BubbleTriggerView.postDelayed(fallbackRunnable, 350)
                        targetCoverImageView?.alpha = if (hasValidTarget) 0f else 1f
                        if (hasValidTarget && targetCoverImageView != null) {
                            this@BubbleTriggerView.animateCoverTransition(contentCoverImageView, targetCoverImageView, 150) {
                                this@BubbleTriggerView.removeCallbacks(fallbackRunnable)
                                finalizeClose()
                            }
                        } else {
                            // Cancels any running animation on the page before fading it to
                            // transparent at 96% scale.
                            contentView.animate().cancel()
                            contentView.animate()
                                .alpha(0f)
                                .scaleX(0.96f)
                                .scaleY(0.96f)
                                .setDuration(150)
                                .withEndAction {
                                    this@BubbleTriggerView.removeCallbacks(fallbackRunnable)
                                    finalizeClose()
                                }
                                .start()
                        }
                    }
                }
            }
        }
    }
}
