package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.withoutNulls
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.PlayerConfiguration
import com.telverio.androidsdk.PlayerStandaloneAnimationOrigin
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.StoryLoadRequest
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.StoryOrChapterExitReason
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.StoryPosterPrefetchPipeline
import com.telverio.androidsdk.internal.ui.animation.CubeOutRotationTransformer
import com.telverio.androidsdk.internal.ui.feed.content.ContentPlayer
import com.telverio.androidsdk.internal.ui.feed.model.FeedState
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.feed.model.toPlayableItem
import com.telverio.androidsdk.internal.ui.getActivity
import com.telverio.androidsdk.internal.ui.resolveStoryPosterUrl
import com.telverio.androidsdk.internal.ui.trigger.BaseTriggerListener
import kotlinx.coroutines.launch

/**
 * Reports the id of the story at [position] to the trigger listener, if there is such a story.
 */
internal fun dispatchTriggerPosition(
  listener: BaseTriggerListener?,
  stories: List<FeedValue>,
  position: Int,
) {
  // A position out of range, including a negative one, sends no update.
  val storyId = stories.getOrNull(position)?.id ?: return
  listener?.updatePosition(storyId)
}

/**
 * Returns the stories in the widget's order without mutating the caller's list.
 *
 * Without an order the list is returned as is; ids that match no story are dropped.
 */
internal fun orderStoriesForWidgetSnapshot(
  stories: List<FeedValue>,
  widgetStoryOrder: List<String>?,
): List<FeedValue> {
  val storyIds = widgetStoryOrder ?: return stories
  val byId = stories.associateBy(FeedValue::id)
  // An id listed twice yields its story twice; among stories sharing an id, the last one wins.
  return storyIds.mapNotNull { id -> byId[id] }
}

/**
 * Resolves the story position to open.
 *
 * A requested id resolves to its index, or null if no story has it; otherwise the fallback is
 * clamped to the list. An empty list always resolves to null.
 */
internal fun resolveOpeningPosition(
  stories: List<FeedValue>,
  requestedStoryId: String?,
  fallbackPosition: Int,
): Int? {
  if (stories.isEmpty()) {
    return null
  }

  return if (requestedStoryId != null) {
    // A requested id never falls back: if no story matches, the result is null.
    stories.indexOfFirst { it.id == requestedStoryId }.takeIf { it >= 0 }
  } else {
    // coerceIn needs a non-empty range, hence the empty check above. With 3 stories, 7 gives 2 and
    // -1 gives 0.
    fallbackPosition.coerceIn(stories.indices)
  }
}

internal const val ENTER_ANIMATION_DURATION: Long = 150
internal const val EXIT_ANIMATION_DURATION: Long = 150

/**
 * The horizontal story player: a full-screen pager with one [ContentPlayer] page per story.
 *
 * One hidden instance per activity serves the trigger widgets (JOINStories.initPlayer); a
 * standalone instance is added by JOINStories.startPlayer and leaves its parent once closed, so
 * the next startPlayer can add another. Each page reports to this view as its
 * [FeedControllerListener].
 */
internal class FeedPlayer(context: Context) : FrameLayout(context), FeedControllerListener {
  var triggerListener: BaseTriggerListener? = null
  var feedConfiguration: PlayerConfiguration = PlayerConfiguration()
  var joinListener: JOINStoriesListener? = null
  var joinAnalyticsListener: JOINStoriesAnalyticsListener? = null
  var feedAnimation: FeedAnimation? = null
  var widgetPayload: WidgetAnalyticsPayload? = null

  val viewPager: ViewPager2 = ViewPager2(context)
  internal val viewModel: JOINStoriesViewModel by lazy { JOINGraph.getViewModel(context) }

  // Session state, reset by each startPlayer / startStandalonePlayer.
  var stories: List<FeedValue> = emptyList()
  var fromPosition: Int = 0
  var currentPosition: Int = 0
    private set

  /** Generation token: bumped on every start and every close, so older callbacks drop out. */
  var closeSequence: Long = 0L
    private set
  var isClosingFeed: Boolean = false
    private set
  var openingStoryId: String? = null
  var widgetStoryOrder: List<String>? = null
  var reorderedReadStories: Boolean = false
  var standaloneAlias: String = ""
  var standalonePlayerTime: Long = 0L
  var configurationResolvedBeforeFetch: Boolean = false

  /**
   * Set by handleStateBody with each new adapter; nextItem runs it when the last story ends by
   * itself.
   */
  var onFeedFinished: (Boolean) -> Unit = {}

  /** No setting turns circular paging on, so a finished feed never wraps to the first story. */
  val isCircularScroll: Boolean = false

  private var isStandalone = false
  private var isSessionActive = false
  private var isFeedDisplayed = false
  private var readyGeneration = -1L
  private var startedGeneration = -1L
  private var dismissState: OnDismissState = OnDismissState.OnDismissManual
  private var openingPlayerLease: FeedOpeningPlayerLease? = null
  private var posterOwnerKey = StoryPosterPrefetchPipeline.newOwnerKey()
  private var backCallback: OnBackPressedCallback? = null
  private val playbackStates = mutableMapOf<String, StoryPlaybackState>()
  private var storyProgress = 0.0
  private var chapterProgress = 0.0
  /** The current page's chapter, which the repository reads from the story payload. */
  private var chapterIndex: Int? = null

  init {
    layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )
    viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
    // The pages keep playing through a cube turn, so its progress needs no reaction here.
    viewPager.setPageTransformer(CubeOutRotationTransformer { })
    viewPager.registerOnPageChangeCallback(
      object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = onStorySelected(position)
      },
    )
    addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  // region Opening

  /** Opens the player from a trigger widget; the widget has set the listeners beforehand. */
  fun startPlayer(
    alias: String,
    maxStories: Int,
    startingIndex: Int,
    startingStoryId: String?,
    triggerVisibleOrder: List<String>?,
    customTags: Map<String, String>,
    productId: String?,
    reorderedReadStories: Boolean,
  ) {
    beginSession(standalone = false)
    openingStoryId = startingStoryId
    widgetStoryOrder = triggerVisibleOrder
    this.reorderedReadStories = reorderedReadStories
    fromPosition = startingIndex
    standaloneAlias = alias
    // The widget applied the API configuration to its PlayerConfiguration before opening.
    configurationResolvedBeforeFetch = true
    fetch(StoryLoadRequest.widgetSession(alias, startingIndex, maxStories, customTags, productId))
  }

  /** Opens the player for [alias] outside any widget (JOINStories.startPlayer). */
  fun startStandalonePlayer(
    alias: String,
    customParameters: Map<String, String>,
    productId: String?,
  ) {
    beginSession(standalone = true)
    openingStoryId = null
    widgetStoryOrder = null
    reorderedReadStories = false
    fromPosition = 0
    standaloneAlias = alias
    standalonePlayerTime = System.currentTimeMillis()
    // No widget resolved the configuration yet: handleStateBody loads the widget and applies it.
    configurationResolvedBeforeFetch = false
    fetch(StoryLoadRequest.standalone(alias, customParameters = customParameters, productId = productId))
  }

  private fun beginSession(standalone: Boolean) {
    isStandalone = standalone
    isClosingFeed = false
    isSessionActive = true
    isFeedDisplayed = false
    closeSequence++
    dismissState = OnDismissState.OnDismissManual
    stories = emptyList()
    currentPosition = 0
    setBackgroundColor(feedConfiguration.playerBackgroundColor)
  }

  private fun fetch(request: StoryLoadRequest) {
    val generation = closeSequence
    // The view model reports off the main thread; the state is applied on the main thread.
    viewModel.fetchStories(request) { state: FeedState ->
      JOINGraph.mainLocalScope.launch {
        handleStateBody(generation, state)
        // A standalone player with nothing to show leaves the content view at once, or every
        // later JOINStories.startPlayer in this activity would find it and return.
        if (isStandalone && (state is FeedState.Empty || state is FeedState.Error) &&
          isOpeningGenerationCurrent(generation)
        ) {
          isSessionActive = false
          (parent as? ViewGroup)?.removeView(this@FeedPlayer)
        }
      }
    }
  }

  fun isOpeningGenerationCurrent(generation: Long): Boolean =
    FeedOpeningAttemptGuard.isCurrentSession(generation, closeSequence, isClosingFeed)

  /** Starts the opening page once the pager has bound it; a page not bound yet is tried again a frame later. */
  fun ensureInitialContentAttachedAndStart(position: Int, adapter: FeedPlayerAdapter, generation: Long) {
    if (!FeedOpeningAttemptGuard.isCurrent(
        generation, closeSequence, adapter, viewPager.adapter, position, fromPosition, isClosingFeed,
      )
    ) return
    val content = getContentPlayer(position)
    if (content == null) {
      postDelayed({ ensureInitialContentAttachedAndStart(position, adapter, generation) }, FRAME_DELAY_MS)
      return
    }
    currentPosition = position
    startedGeneration = generation
    content.play()
    dispatchTriggerPosition(triggerListener, stories, position)
  }

  fun prepareOpeningPlayer(story: FeedValue) {
    releaseOpeningPlayer()
    val startMs = getPlaybackState(story.id)?.let {
      FeedChapterRestorePolicy.startPositionMs(story.chapters, it.chapterIndex, alreadyRestoredForPlayer = false)
    }
    // A player that cannot be prepared leaves the page to create its own.
    openingPlayerLease = runCatching {
      FeedOpeningPlayerLease.prepare(context, story.toPlayableItem(), startMs)
    }.getOrNull()
  }

  fun claimOpeningPlayer(value: FeedValue): ExoPlayer? =
    openingPlayerLease?.claim(FeedOpeningPlayerKey.from(value.toPlayableItem()))

  fun releaseOpeningPlayer() {
    openingPlayerLease?.release()
    openingPlayerLease = null
  }

  fun shouldDeferInitialVideoReveal(index: Int): Boolean =
    FeedOpeningRevealPolicy.shouldDeferVideoReveal(isFeedDisplayed, index, fromPosition)

  // endregion

  // region Pages and media

  fun getContentPlayer(position: Int): ContentPlayer? {
    val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return null
    return (recyclerView.findViewHolderForAdapterPosition(position) as? FeedPlayerViewHolder)?.content
  }

  fun storyIdAt(position: Int): String? = stories.getOrNull(position)?.id

  fun prefetchPosterWindow(position: Int) {
    StoryPosterPrefetchPipeline.prefetchWindow(
      context,
      posterOwnerKey,
      stories,
      position,
      wrapAround = isCircularScroll,
      storyId = FeedPlayerPrefetchPosterWindowId,
      posterUrl = FeedPlayerPrefetchPosterWindowPoster,
    )
  }

  /** Preloads one poster into Glide's cache; a position outside the stories does nothing. */
  fun downloadPoster(position: Int) {
    val story = stories.getOrNull(position) ?: return
    val url = resolveStoryPosterUrl(story.poster, story.lastPublishDate) ?: return
    Glide.with(context.applicationContext).load(url).preload()
  }

  /** Moves the poster prefetch window to the stories around [position]. */
  fun prefetchAdjacent(position: Int) = prefetchPosterWindow(position)

  private fun onStorySelected(position: Int) {
    val previous = currentPosition
    currentPosition = position
    // Before the opening page has started, ensureInitialContentAttachedAndStart owns playback.
    if (startedGeneration != closeSequence || isClosingFeed || previous == position) return
    getContentPlayer(previous)?.pause()
    getContentPlayer(position)?.play()
    dispatchTriggerPosition(triggerListener, stories, position)
    (viewPager.adapter as? FeedPlayerAdapter)?.releasePlaybackOutside(position)
    prefetchPosterWindow(position)
  }

  // endregion

  // region Ready, back and close

  override fun playerIsReady() {
    // Once per opening: later pages becoming ready change nothing here.
    if (readyGeneration == closeSequence || isClosingFeed) return
    readyGeneration = closeSequence
    visibility = View.VISIBLE
    joinListener?.onPlayerLoaded()
    val readyAction = FeedPlayerPlayerIsReadyAction(closeSequence, this, getContentPlayer(fromPosition), fromPosition)
    val onFinish = {
      isFeedDisplayed = true
      readyAction()
    }
    val animation = feedAnimation
    if (isStandalone || animation == null) {
      animateStandalone(entering = true, onFinish)
    } else {
      animation.openFeedAnimation(onFinish)
    }
  }

  fun addBackCallback() {
    removeBackCallback()
    val activity = context.getActivity() as? ComponentActivity ?: return
    val callback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        closeFeed(OnDismissState.OnDismissManual, StoryOrChapterExitReason.BACK_PRESS)
      }
    }
    backCallback = callback
    activity.onBackPressedDispatcher.addCallback(callback)
  }

  private fun removeBackCallback() {
    backCallback?.remove()
    backCallback = null
  }

  /**
   * Closes the player: the current page pauses, the close animation runs, then the player is torn
   * down and the listeners are told. A player that is not open ignores the call.
   */
  override fun closeFeed(state: OnDismissState, exitType: StoryOrChapterExitReason) {
    if (!isSessionActive || isClosingFeed) return
    sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_EXIT, mapOf("story_exit_reason" to exitType.reason))
    // A widget-opened player reports its close to the widget, as the vertical player does.
    widgetPayload?.takeIf { !isStandalone }?.let { payload ->
      val listener = joinAnalyticsListener
      viewModel.sendWidgetEvent(
        JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE,
        payload.copy(widgetPlayerCloseReason = exitType.reason),
        storyIdAt(currentPosition),
      ) { sent ->
        listener?.joinStoriesAnalyticsCallback(JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE, sent.withoutNulls())
      }
    }
    isClosingFeed = true
    closeSequence++
    val sequence = closeSequence
    dismissState = state
    getContentPlayer(currentPosition)?.pause()
    removeBackCallback()
    val animation = feedAnimation
    when {
      // Nothing was shown yet: there is nothing to animate away.
      readyGeneration != sequence - 1 -> finishAfterCloseAnimation(sequence)
      isStandalone || animation == null -> animateStandalone(entering = false) { finishAfterCloseAnimation(sequence) }
      else -> animation.closeFeedAnimation { finishAfterCloseAnimation(sequence) }
    }
  }

  /** Tears the player down after the close animation of close [sequence]; a later start wins. */
  fun finishAfterCloseAnimation(sequence: Long) {
    if (sequence != closeSequence || !isSessionActive) return
    isSessionActive = false
    (viewPager.adapter as? FeedPlayerAdapter)?.let {
      it.destroyForDismiss()
      it.clearAdapter()
    }
    viewPager.adapter = null
    releaseOpeningPlayer()
    StoryPosterPrefetchPipeline.releaseOwner(posterOwnerKey)
    posterOwnerKey = StoryPosterPrefetchPipeline.newOwnerKey()
    isFeedDisplayed = false
    visibility = View.INVISIBLE
    resetTransform()
    if (isStandalone) {
      // Leaving the content view lets JOINStories.startPlayer add the next standalone player.
      (parent as? ViewGroup)?.removeView(this)
    }
    joinListener?.onPlayerDismissed(dismissState)
    triggerListener?.onPlayerDismissCompleted()
  }

  /** The standalone player's own enter/exit: a short scale and fade from the configured origin. */
  private fun animateStandalone(entering: Boolean, onFinish: () -> Unit) {
    val origin = feedConfiguration.playerStandaloneAnimationOrigin
    pivotX = when (origin) {
      PlayerStandaloneAnimationOrigin.TOP_LEFT, PlayerStandaloneAnimationOrigin.BOTTOM_LEFT -> 0f
      PlayerStandaloneAnimationOrigin.TOP, PlayerStandaloneAnimationOrigin.BOTTOM -> width / 2f
      PlayerStandaloneAnimationOrigin.TOP_RIGHT, PlayerStandaloneAnimationOrigin.BOTTOM_RIGHT -> width.toFloat()
    }
    pivotY = when (origin) {
      PlayerStandaloneAnimationOrigin.TOP_LEFT, PlayerStandaloneAnimationOrigin.TOP,
      PlayerStandaloneAnimationOrigin.TOP_RIGHT -> 0f
      else -> height.toFloat()
    }
    val hidden = STANDALONE_HIDDEN_SCALE
    if (entering) {
      scaleX = hidden
      scaleY = hidden
      alpha = 0f
    }
    animate().cancel()
    animate()
      .scaleX(if (entering) 1f else hidden)
      .scaleY(if (entering) 1f else hidden)
      .alpha(if (entering) 1f else 0f)
      .setDuration(if (entering) ENTER_ANIMATION_DURATION else EXIT_ANIMATION_DURATION)
      .withEndAction(onFinish)
      .start()
  }

  private fun resetTransform() {
    animate().cancel()
    scaleX = 1f
    scaleY = 1f
    alpha = 1f
  }

  // endregion

  // region FeedControllerListener

  override fun nextItem(state: OnDismissState, reason: StoryOrChapterExitReason) {
    val next = currentPosition + 1
    when {
      next < stories.size -> viewPager.currentItem = next
      // The last story ended by itself: the auto-advance option decides.
      state == OnDismissState.OnDismissAuto -> onFeedFinished(true)
      else -> closeFeed(state, reason)
    }
  }

  /** On the first story there is no previous one, so the player stays where it is. */
  override fun previousItem() {
    if (currentPosition > 0) viewPager.currentItem = currentPosition - 1
  }

  override fun onContentLinkClick(href: String): Boolean = joinListener?.onContentLinkClick(href) ?: false

  override fun contentViewed() {
    val story = stories.getOrNull(currentPosition) ?: return
    viewModel.setStoryViewed(story.id, story.lastPublishDate)
    triggerListener?.contentViewed(story.id, currentPosition)
    sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_VIEW)
  }

  override fun contentError(errorMessage: String) {
    sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_ERROR, mapOf("story_error_message" to errorMessage))
  }

  override fun videoStarted() {
    val startTime = widgetPayload?.playerStartTime?.takeIf { it > 0L } ?: standalonePlayerTime
    sendMetric(JOINTrackingEvent.EVENT_WATCH_METRIC_VIDEO_PLAYED, System.currentTimeMillis() - startTime)
  }

  override fun chapterChanged(chapterIndex: Int) {
    this.chapterIndex = chapterIndex
    sendAnalyticsEvent(JOINTrackingEvent.EVENT_STORY_CHAPTER_VIEW)
  }

  /** Kept for the story payload of the next analytics event. */
  override fun chapterProgress(progress: Double, totalProgress: Double) {
    chapterProgress = progress
    storyProgress = totalProgress
  }

  override fun sendAnalyticsEvent(eventName: JOINTrackingEvent, payload: Map<String, Any>) {
    val listener = joinAnalyticsListener
    viewModel.sendStoryEvent(eventName, storyPayload(payload), widgetPayload) { sent ->
      listener?.joinStoriesAnalyticsCallback(eventName, sent.withoutNulls())
    }
  }

  fun sendEvent(event: JOINTrackingEvent) = sendAnalyticsEvent(event)

  override fun sendMetric(metricName: JOINTrackingEvent, value: Long) {
    viewModel.sendMetric(metricName, value, storyPayload(emptyMap()), widgetPayload)
  }

  override fun lockSwipe(lock: Boolean) {
    viewPager.isUserInputEnabled = !lock
  }

  /** Without a host listener the cart add fails, so the sheet leaves its loading state. */
  override fun addToCart(offerId: String, onResult: (Boolean) -> Unit) {
    joinListener?.addToCart(offerId, onResult) ?: onResult(false)
  }

  override fun seeToCart() {
    joinListener?.seeToCart()
  }

  override fun shoppingRedirect(offerId: String) {
    joinListener?.shoppingRedirect(offerId)
  }

  override fun savePlaybackState(storyId: String, chapterIndex: Int, positionMs: Long) {
    playbackStates[storyId] = StoryPlaybackState(chapterIndex, positionMs)
  }

  override fun getPlaybackState(storyId: String): StoryPlaybackState? = playbackStates[storyId]

  private fun storyPayload(payload: Map<String, Any>) = StoryEventPayload(
    id = storyIdAt(currentPosition).orEmpty(),
    currentPosition = currentPosition,
    currentChapter = chapterIndex,
    progressStory = storyProgress,
    progressChapter = chapterProgress,
    payload = payload,
  )

  // endregion

  private companion object {
    const val FRAME_DELAY_MS = 16L
    const val STANDALONE_HIDDEN_SCALE = 0.9f
  }
}
