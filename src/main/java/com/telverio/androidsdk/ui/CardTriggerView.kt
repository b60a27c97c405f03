/*
 * Shows an alias's stories as a RecyclerView of cards and opens the player from them with an
 * animated cover transition. Each TriggerState given to handleState records the widget data in
 * loaded, then show resolves the final configuration and installs a new CardTargetAdapter.
 * cardConfiguration decides the layout manager, decorations and card sizes;
 * finalCardConfiguration, the user configuration after the API values are applied, decides
 * spacing, animation, borders and whether read stories are reordered. The view holders bind each
 * TriggerItem to a CardItemView and, on click, hand the base class a FeedAnimation built for that
 * card. Read-state updates from the player change or reorder the adapter's items in place.
 */
package com.telverio.androidsdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.AnimationType
import com.telverio.androidsdk.CardConfiguration
import com.telverio.androidsdk.CardGridConfiguration
import com.telverio.androidsdk.CardListConfiguration
import com.telverio.androidsdk.CardSize
import com.telverio.androidsdk.CardSizeType
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.WidgetDataSource
import com.telverio.androidsdk.internal.ui.feed.FeedAnimation
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.trigger.card.CardItemView
import com.telverio.androidsdk.internal.ui.trigger.decoration.GridItemDecoration
import com.telverio.androidsdk.internal.ui.trigger.decoration.SlideItemDecoration
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerItem
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import com.telverio.androidsdk.internal.ui.trigger.model.positionForStory
import com.telverio.androidsdk.internal.utils.applyApiConfiguration
import kotlinx.coroutines.launch

/**
 * The card widget: shows an alias's stories as cards, in a vertical grid for a
 * [CardGridConfiguration] or a horizontal list for a [CardListConfiguration]. Same flow as
 * BubbleTriggerView; only the layout, the item view and the cover animations differ.
 */
class CardTriggerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseTriggerView(context, attrs, defStyleAttr) {

    /**
     * applyCardLayout overwrites this and widgetLayout: "grid-card" and "grid" for a grid,
     * "list-card" and "list" otherwise.
     */
    override var widgetType: String = "grid-card"

    /**
     * Stays "card" in both layouts.
     */
    override var widgetShape: String = "card"

    override var widgetLayout: String = "grid"

    /**
     * Cards are 9:16 by default, so portrait covers are requested (height, width).
     */
    override var coverSize: Pair<Int, Int> = Pair(480, 270)

    /**
     * Only its type decides the layout: a grid configuration gives the grid, any other
     * configuration the horizontal list.
     */
    var cardConfiguration: CardConfiguration = CardGridConfiguration()
        set(value) {
            field = value
            // The layout follows the configuration's form at once; the API values are merged in
            // on the main scope, as for bubbles.
            applyCardLayout()
            // The returned success flag is not used here.
            JOINGraph.mainLocalScope.launch { updateFinalCardConfiguration() }
        }

    //configuration actually used by the view, combining the user's configuration with the api one
    internal var finalCardConfiguration: CardConfiguration = cardConfiguration

    /**
     * The card extension writes the API values into cardConfiguration itself and returns it.
     */
    internal suspend fun updateFinalCardConfiguration(): Boolean {
        // When the API configuration cannot be loaded, finalCardConfiguration keeps its earlier
        // value and false is returned, which show treats as nothing to display.
        return applyApiConfigurationToPlayer().onSuccess {
            finalCardConfiguration = cardConfiguration.applyApiConfiguration(it)
        }.isSuccess
    }

    /**
     * The card tapped last; restoreTriggerInteraction enables it again and clears it.
     */
    private var clickedCard: CardItemView? = null

    init {
        // Kotlin does not run the setter for the initial value, so the default grid layout is
        // applied here.
        applyCardLayout()
    }

    /**
     * A grid configuration lays cards out in columns scrolling vertically; a list configuration
     * in one row scrolling horizontally. The spacing is read on every layout pass.
     */
    private fun applyCardLayout() {
        // Every decoration is removed first, so switching configurations never stacks spacing.
        while (itemDecorationCount > 0) removeItemDecorationAt(0)
        // Falls back to 12 when the final configuration gives no spacing.
        val spacing = { finalCardConfiguration.spacing ?: 12 }
        when (val configuration = cardConfiguration) {
            is CardGridConfiguration -> {
                widgetType = "grid-card"
                widgetLayout = "grid"
                // The column count comes from cardConfiguration; cardLayoutParams divides the
                // width by the same value.
                layoutManager = GridLayoutManager(context, configuration.numberOfColumns, RecyclerView.VERTICAL, false)
                addItemDecoration(GridItemDecoration(configuration.numberOfColumns, spacing))
            }
            else -> {
                widgetType = "list-card"
                widgetLayout = "list"
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                addItemDecoration(SlideItemDecoration(spacing))
            }
        }
    }

    /**
     * Does nothing; handleState reports EVENT_WIDGET_DATA_LOADED itself.
     */
    override fun notifyIsLoaded() {
    }

    override fun handleState(state: TriggerState) {
        // loaded and show are suspend functions that touch views, so each state is handled in a
        // coroutine on mainLocalScope.
        JOINGraph.mainLocalScope.launch {
            when (state) {
                is TriggerState.Success -> {
                    // Fresh data is recorded with the API as its source.
                    loaded(state.widgetId, state.stories, state.items, WidgetDataSource.API)
                    requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED)
                    joinListener?.onTriggerFetchSuccess(state.items.size)
                    show(state.items)
                }
                is TriggerState.Error -> {
                    // An error still displays the items it carries, recorded as coming from the
                    // cache, and also keeps the message and code and sends the error event.
                    loaded(state.widgetId, state.stories, state.items, WidgetDataSource.CACHE)
                    errorMessage = state.message
                    errorCode = state.code
                    requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED)
                    joinListener?.onTriggerFetchError(state.message)
                    sendEvent(JOINTrackingEvent.EVENT_WIDGET_ERROR)
                    show(state.items)
                }
                is TriggerState.Empty -> {
                    // No stories clears what is displayed; a Loading state changes nothing.
                    clearDisplayedTrigger()
                    joinListener?.onTriggerFetchEmpty()
                }
                is TriggerState.Loading -> Unit
            }
        }
    }

    private suspend fun loaded(widgetId: String, stories: List<TriggerValue>, items: List<TriggerItem>, source: WidgetDataSource) {
        // The player's stories are set before the counters and identifiers.
        configureTriggerPlayerStories(stories)
        dataLoadedTime = calculateDataLoadedTime()
        this.widgetId = widgetId
        updateWidgetVersion(widgetId)
        storyCount = stories.size
        // Keeps the previous value when there are no stories.
        maxVideosCover = stories.firstOrNull()?.maxVideosCover ?: maxVideosCover
        updateConfiguredCoverCounts(items.map { it.coverStory })
        dataLoadedSource = source
    }

    /**
     * Shows the cards unless the widget is disabled, has nothing to show or its configuration
     * cannot be resolved; read stories go last when so configured.
     */
    private suspend fun show(items: List<TriggerItem>) {
        // A disabled widget stops here before any configuration is resolved.
        if (hideIfWidgetDisabled(widgetId)) return
        // The configuration is resolved again on every show, so a failing API configuration hides
        // the widget even when there are items.
        if (items.isEmpty() || !updateFinalCardConfiguration()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // Returns to the start before the new adapter replaces the old one.
        programmaticScroll(0)
        val readPolicyItems = configureTriggerReadPolicy(items)
        adapter = if (finalCardConfiguration.reorderedReadStories == true) {
            // Reordering applies to the list after the read policy.
            CardTargetAdapter(sortItemsByHistory(readPolicyItems))
        } else {
            CardTargetAdapter(readPolicyItems)
        }
    }

    override fun updatePosition(storyId: String) {
        (adapter as? CardTargetAdapter)?.positionForStory(storyId)?.takeIf { it != -1 }?.let {
            programmaticScroll(it)
        }
    }

    override fun widgetPlayerStoryOrder(): List<String> {
        // The player follows the displayed order, including any read-based reordering.
        return (adapter as? CardTargetAdapter)?.items?.flatMap { triggerItem -> triggerItem.stories.map { it.id } }
            ?: super.widgetPlayerStoryOrder()
    }

    override fun refreshFlowReadState() {
        val cardTargetAdapter = adapter as? CardTargetAdapter ?: return
        // Only flow items change on a refresh, so nothing happens when none has a flowReadState.
        if (cardTargetAdapter.items.none { it.flowReadState != null }) return
        if (finalCardConfiguration.reorderedReadStories == true) {
            // The whole list is sorted again and redrawn from position 0.
            cardTargetAdapter.updateItemsOrder(sortItemsByHistory(cardTargetAdapter.items), 0)
        } else {
            cardTargetAdapter.items.forEachIndexed { index, triggerItem ->
                if (triggerItem.flowReadState != null) cardTargetAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun contentViewed(storyId: String, position: Int) {
        val cardTargetAdapter = (adapter as? CardTargetAdapter) ?: return
        // Stops when the story is on no displayed card.
        val targetPosition = cardTargetAdapter.positionForStory(storyId).takeIf { it != -1 } ?: return
        val triggerItem = cardTargetAdapter.items[targetPosition]
        val story = triggerItem.stories.find { it.id == storyId } ?: return
        // As for bubbles: a non-flow story already read needs no update.
        if (triggerItem.flowReadState == null && story.isRead) return
        // Only non-flow stories are marked read and reported here; flow items are just redrawn or
        // reordered.
        if (triggerItem.flowReadState == null) {
            story.isRead = true
            setContentViewed(story)
        }
        if (finalCardConfiguration.reorderedReadStories == true) {
            // A newly read story can move when read stories go last, so the full list is sorted
            // again.
            cardTargetAdapter.updateItemsOrder(sortItemsByHistory(cardTargetAdapter.items), 0)
        } else {
            cardTargetAdapter.notifyItemChanged(targetPosition)
        }
    }

    override fun restoreTriggerInteraction() {
        super.restoreTriggerInteraction()
        // The card's enabled state is restored before the reference is dropped.
        clickedCard?.isEnabled = true
        // Dropped so a later restore does not reach the card of an earlier click.
        clickedCard = null
    }

    override fun restoreVisibleCoverImages() {
        // GridLayoutManager extends LinearLayoutManager, so both layouts pass this cast.
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        // Both ends are NO_POSITION when nothing is laid out.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        for (position in first..last) {
            (findViewHolderForAdapterPosition(position) as? CardTargetViewHolder)?.item?.prepareCoverImageForTransition()
        }
    }

    /**
     * Size of one card: in a grid the column width is given and the height follows; in a list the
     * row height is given and the width follows. A ratio is width to height (0.5625 is 9:16).
     */
    private fun cardLayoutParams(parent: ViewGroup): LayoutParams {
        return when (val configuration = cardConfiguration) {
            is CardGridConfiguration -> {
                // A 1080 px wide parent with no padding and 3 columns gives 360 px columns; ratio
                // 0.5625 then gives a height of 360 / 0.5625 = 640 px.
                val columnWidth = (parent.measuredWidth - parent.paddingLeft - parent.paddingRight) / configuration.numberOfColumns
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardSizePx(configuration.cardHeight) { columnWidth / it })
            }
            is CardListConfiguration -> {
                // A 640 px row with ratio 0.5625 gives a card 640 × 0.5625 = 360 px wide; sizes
                // are read from the parent's measured size when the holder is created.
                val rowHeight = parent.measuredHeight - parent.paddingTop - parent.paddingBottom
                LayoutParams(cardSizePx(configuration.cardWidth) { rowHeight * it }, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            else -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * A fixed size is in dp and converted with getDp; a ratio result is truncated toward zero, so
     * 639.9 becomes 639.
     */
    private fun cardSizePx(size: CardSize, fromRatio: (Float) -> Float): Int = when (size.type) {
        CardSizeType.Fixed -> getDp(size.value.toInt())
        CardSizeType.Ratio -> fromRatio(size.value).toInt()
    }

    /**
     * items is replaced by updateItemsOrder when the order changes.
     */
    internal inner class CardTargetAdapter(var items: List<TriggerItem>) : RecyclerView.Adapter<CardTargetViewHolder>() {

        init {
            // As for bubbles, every new adapter reports the displayed and mounted events.
            requestLifecycleEvent(JOINTrackingEvent.EVENT_WIDGET_DISPLAYED)
            // The analytics listener is reached only when one is set, and the model's event type
            // is set before the callback.
            viewModel.sendTriggerEvent(JOINTrackingEvent.EVENT_WIDGET_MOUNTED, this@CardTriggerView.init.alias) { triggerAnalyticsModel ->
                joinAnalyticsListener?.let {
                    triggerAnalyticsModel.eventType = JOINStoriesTriggerEventType.WidgetMounted
                    it.onTriggerAnalyticsCallback(JOINStoriesTriggerEventType.WidgetMounted, triggerAnalyticsModel)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardTargetViewHolder {
            val cardView = CardItemView(parent.context).apply {
                // Each card is sized once at creation; a recycled holder keeps that size.
                this.layoutParams = cardLayoutParams(parent)
            }
            return CardTargetViewHolder(cardView)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: CardTargetViewHolder, position: Int) {
            // The card is bound before its animation is started.
            holder.bind(items[position])
            // Only the first card plays the configured animation.
            holder.item.startAnimation(if (position == 0) finalCardConfiguration.animationType else AnimationType.NONE)
        }

        override fun onViewRecycled(holder: CardTargetViewHolder) {
            // Stops the animation so a recycled first card does not keep it at another position.
            holder.item.startAnimation(AnimationType.NONE)
            super.onViewRecycled(holder)
        }

        fun updateItemsOrder(newItems: List<TriggerItem>, position: Int) {
            items = newItems
            // Redraws newItems.size rows from position; callers here pass 0, redrawing the whole
            // list.
            notifyItemRangeChanged(position, newItems.size)
        }

        /**
         * Returns -1 when no item holds the story.
         */
        fun positionForStory(storyId: String): Int = this.items.positionForStory(storyId)
    }

    internal inner class CardTargetViewHolder(val item: CardItemView) : RecyclerView.ViewHolder(item) {

        fun bind(trigger: TriggerItem) {
            // The card shows its item's cover story, and a tap opens that story.
            val story = trigger.coverStory
            val configuration = finalCardConfiguration
            // setupUI resets the border, so the viewed border is set after it.
            item.setupUI(story, configuration) {
                this@CardTriggerView.onThumbnailLoaded()
            }
            // An item already read gets the viewed border at once; isContentViewed below can set
            // it later through its callback.
            if (trigger.isRead) item.setContentViewed(configuration.storyViewedBorderColor)
            item.setOnClickListener {
                // Kept so restoreTriggerInteraction can enable this card again.
                clickedCard = item
                // Passes the story data with callbacks for the click animation, stopping the
                // loader and building the feed animation for a given player position.
                this@CardTriggerView.onTriggerItemClicked(
                    story.id,
                    story.lastPublishDate,
                    story.analyticsId,
                    trigger.playerPosition,
                    finalCardConfiguration.reorderedReadStories == true,
                    { item.clickAnimation() },
                    { this@CardTriggerView.stopLoader() },
                    { provided -> createFeedAnimation(provided) }
                )
            }
            this@CardTriggerView.isContentViewed(story) {
                item.setContentViewed(configuration.storyViewedBorderColor)
            }
        }

        /**
         * The card radius is in dp and converted to pixels, as is the player radius below.
         */
        private fun cardRadiusPx(): Float = getDp(finalCardConfiguration.cardRadius).toFloat()

        private fun playerRadiusPx(): Float = getDp(playerConfiguration.playerCornerRadius).toFloat()

        //build the open and close animations between the card cover and the player
        private fun createFeedAnimation(playerPosition: Int): FeedAnimation {
            // Open moves the card cover into the player; close moves the player's cover back to
            // the card of the story now shown.
            return object : FeedAnimation {
                override fun openFeedAnimation(onFinish: () -> Unit) {
                    // Without a content page there is nothing to animate, so the open ends at
                    // once.
                    val contentView = this@CardTriggerView.player?.getContentPlayer(playerPosition)
                    if (contentView == null) {
                        onFinish()
                        return
                    }
                    item.prepareCoverImageForTransition()
                    val contentCoverImageView = contentView.coverImageView
                    // The player's cover stays hidden while the card image flies in, so it is not
                    // seen twice.
                    contentCoverImageView.alpha = 0f
                    // onFinish waits for both the cover transition and the appearance animation.
                    var finishedAnimations = 0
                    val checkFinished = {
                        finishedAnimations++
                        if (finishedAnimations >= 2) onFinish()
                    }
                    // The corner radius moves from the card's to the player's during the flight.
                    this@CardTriggerView.animateCoverTransitionWithCorners(item.imageView, contentCoverImageView, cardRadiusPx(), playerRadiusPx()) {
                        contentCoverImageView.alpha = 1f
                        checkFinished()
                    }
                    this@CardTriggerView.animateAppearanceFromCenter(item, contentView, checkFinished)
                }

                override fun closeFeedAnimation(onFinish: () -> Unit) {
                    // The close target follows the story the pager shows now.
                    val currentPlayerPosition = this@CardTriggerView.player?.viewPager?.currentItem ?: playerPosition
                    val contentView = this@CardTriggerView.player?.getContentPlayer(currentPlayerPosition)
                    // -1 becomes null, meaning the story shown now is on no card.
                    val targetAdapterPosition = this@CardTriggerView.player?.storyIdAt(currentPlayerPosition)?.let { storyId ->
                        (this@CardTriggerView.adapter as? CardTargetAdapter)?.positionForStory(storyId)?.takeIf { it != -1 }
                    }
                    // Without a page or target card the covers are restored and the close ends
                    // with no animation.
                    if (contentView == null || targetAdapterPosition == null) {
                        this@CardTriggerView.restoreVisibleCoverImages()
                        onFinish()
                        return
                    }
                    // The callback may get no holder or no cover, which is handled as an invalid
                    // target.
                    this@CardTriggerView.resolveTargetCover(
                        position = targetAdapterPosition,
                        holderProvider = { adapterPosition ->
                            this@CardTriggerView.findViewHolderForAdapterPosition(adapterPosition) as? CardTargetViewHolder
                        },
                        coverProvider = { it.item.imageView }
                    ) { targetViewHolder, targetCoverImageView ->
                        targetViewHolder?.item?.prepareCoverImageForTransition()
                        val contentCoverImageView = contentView.coverImageView
                        val hasValidTarget = this@CardTriggerView.isValidTargetCover(targetCoverImageView)
                        // With a valid target only the cover flies back; otherwise the page fades out.
                        contentView.alpha = if (hasValidTarget) 0f else 1f
                        // The fallback and the animation's end can both call finalizeClose; this
                        // flag makes the second call do nothing.
                        var didFinish = false
                        val finalizeClose: () -> Unit = {
                            if (!didFinish) {
                                didFinish = true
                                // Alpha and scale are reset, since the page fades and shrinks in
                                // the fallback path.
                                contentView.alpha = 1f
                                contentView.scaleX = 1f
                                contentView.scaleY = 1f
                                targetCoverImageView?.alpha = 1f
                                this@CardTriggerView.restoreVisibleCoverImages()
                                onFinish()
                            }
                        }
                        // Finalized anyway after 350 ms, so the player is never left half hidden.
                        val fallbackRunnable = Runnable(finalizeClose)
                        // 350 ms leaves room for the 150 ms fade below.
                        this@CardTriggerView.postDelayed(fallbackRunnable, 350)
                        if (hasValidTarget && targetCoverImageView != null) {
                            // The target card's cover is hidden until the flight lands on it.
                            targetCoverImageView.alpha = 0f
                            // The reverse of the open: the radius moves from the player's to the
                            // card's.
                            this@CardTriggerView.animateCoverTransitionWithCorners(contentCoverImageView, targetCoverImageView, playerRadiusPx(), cardRadiusPx()) {
                                // The animation finished first, so the fallback is no longer
                                // needed.
                                this@CardTriggerView.removeCallbacks(fallbackRunnable)
                                finalizeClose()
                            }
                        } else {
                            // Any earlier animation on the page is cancelled so it cannot override
                            // the fade.
                            contentView.animate().cancel()
                            contentView.animate()
                                .alpha(0f)
                                .scaleX(0.96f)
                                .scaleY(0.96f)
                                .setDuration(150)
                                .withEndAction {
                                    this@CardTriggerView.removeCallbacks(fallbackRunnable)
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
