/*
 * Serves the SDK's feed, trigger and player views with story data, widget settings, local
 * interaction state and analytics. Feed and trigger loads freeze the caller's request context and
 * parameters, run on workScope with ioDispatcher, and turn each repository Resource into a
 * FeedState or TriggerState. Each state carries a resolved widget id and, on success, flow resume
 * groups. Cache deletion goes through a single shared maintenance job, and trigger loads wait for
 * it before they query the repository. Host analytics calls run in order through one unlimited
 * channel, while the other writes are independent launches on JOINGraph.mainLocalScope.
 */
package com.telverio.androidsdk.internal.ui

import androidx.lifecycle.ViewModel
import com.telverio.androidsdk.JOINAnalyticsPlayer
import com.telverio.androidsdk.JOINAnalyticsTrigger
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.JOINAnalyticsRepository
import com.telverio.androidsdk.internal.data.JOINRepository
import com.telverio.androidsdk.internal.data.Resource
import com.telverio.androidsdk.internal.data.StoryLoadRequest
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.OptionsResponse
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import com.telverio.androidsdk.internal.ui.feed.model.FeedAnalyticsValue
import com.telverio.androidsdk.internal.ui.feed.model.FeedState
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.trigger.model.ChapterValue
import com.telverio.androidsdk.internal.ui.trigger.model.CropCss
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerItem
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState
import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue
import com.telverio.androidsdk.internal.ui.trigger.model.toTriggerItems
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentItem
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeStore
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.buildResumeGroups
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Both scopes default to JOINGraph.mainLocalScope. resolutionScope runs only the callback form of
 * resolveWidget, and workScope runs feed and trigger loads and cache deletion.
 */
internal class JOINStoriesViewModel(
    internal val repository: JOINRepository,
    private val analyticsRepository: JOINAnalyticsRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val resolutionScope: CoroutineScope = JOINGraph.mainLocalScope,
    private val workScope: CoroutineScope = JOINGraph.mainLocalScope,
) : ViewModel() {
    /**
     * Guards every read and write of cacheMaintenanceJob, including the write from the job's own
     * completion handler, which may run on another thread.
     */
    private val cacheMaintenanceLock = Any()
    /**
     * Holds the pending deletion job. It is reset to null when that same job completes, so null
     * means no deletion is pending.
     */
    private var cacheMaintenanceJob: Job? = null

    internal val flowResumeStore: FlowResumeStore
        get() = repository.flowResumeStore

    /**
     * Each call takes a fresh context from the repository, and callers keep it so that later steps
     * see the same context.
     */
    internal fun captureStoryRequestContext(): StoryRequestContext? = repository.captureStoryRequestContext()

    fun fetchStories(request: StoryLoadRequest, handleState: (FeedState) -> Unit) {
        // The request is frozen with the context as it is at call time, so the coroutine below
        // uses that context even if the repository's context changes before it runs.
        val stableRequest = request.snapshot(repository.captureStoryRequestContext())
        workScope.launch(ioDispatcher) {
            FetchStoriesAction(this@JOINStoriesViewModel, stableRequest, handleState).run()
        }
    }

    /**
     * Calls handleState directly in the calling coroutine without switching dispatcher, unlike
     * fetchTriggerStories, which switches to the main dispatcher.
     */
    internal suspend fun handleFeedResult(
        request: StoryLoadRequest,
        result: Resource<List<StoryEntity>>,
        handleState: (FeedState) -> Unit,
    ) {
        when (result) {

            is Resource.Success -> {
                // A Success with null data is treated as an empty list and reported as Empty.
                val data = result.data ?: emptyList()
                // The widget id is resolved before the empty check, so Empty still carries an id.
                // It comes from the first story, or from the repository's widget when that story
                // has none.
                val widgetId = resolveWidgetId(
                    request.alias,
                    data,
                    request.customParameters,
                    request.productId,
                    request.requestContext,
                )
                if (data.isEmpty()) {
                    handleState(FeedState.Empty(widgetId))
                    return
                }
                // Yields null when the repository's widget has a different id than widgetId, and
                // resumeGroups then builds its groups without enableRead or onePerStoryFlowIds.
                val widget = resolveWidget(
                    request.alias,
                    widgetId,
                    request.customParameters,
                    request.productId,
                    request.requestContext,
                )
                // A maxStories of -1 keeps every story. Otherwise the list is cut, so 10 stories
                // with maxStories 4 leave the first 4.
                val stories = data.mapFeedData().limitTo(request.maxStories)
                val visibleIds = stories.mapTo(LinkedHashSet()) { it.id }
                // Groups are built from all the fetched stories, but only the ids in the limited
                // list count as visible.
                val resumeGroups = resumeGroups(
                    widget = widget,
                    data = data,
                    requestContext = request.requestContext,
                    visibleIds = visibleIds,
                )
                handleState(
                    FeedState.Success(
                        widgetId = widgetId,
                        position = request.position,
                        stories = stories,
                        resumeGroups = resumeGroups,
                    ),
                )
            }

            is Resource.Error -> {
                // An Error can still carry stories, which are mapped and limited like a success. A
                // null message becomes an empty string, and the code is passed on unchanged, even
                // when it is null.
                val data = result.data ?: emptyList()
                val widgetId = resolveWidgetId(
                    request.alias,
                    data,
                    request.customParameters,
                    request.productId,
                    request.requestContext,
                )
                handleState(
                    FeedState.Error(
                        widgetId = widgetId,
                        stories = data.mapFeedData().limitTo(request.maxStories),
                        message = result.message ?: "",
                        code = result.code,
                    ),
                )
            }

            is Resource.Loading -> {
                handleState(FeedState.Loading)
            }
        }
    }

    /**
     * handleState is always called on JOINGraph.mainDispatcher. Loading is reported first, and
     * then one state for the response.
     */
    fun fetchTriggerStories(
        alias: String,
        force: Boolean,
        maxStories: Int,
        coverSize: Pair<Int, Int>,
        customParameters: Map<String, String> = emptyMap(),
        productId: String? = null,
        handleState: (TriggerState) -> Unit,
    ) {
        // The map is copied so that changes the caller makes after this call don't reach the
        // coroutine.
        val stableCustomParameters = customParameters.toMap()
        val requestContext = repository.captureStoryRequestContext()
        workScope.launch(ioDispatcher) {
            withContext(JOINGraph.mainDispatcher) {
                handleState(TriggerState.Loading)
            }
            // The repository is queried only after a pending cache deletion has finished.
            awaitCacheMaintenance()

            val response = repository.fetchStories(
                alias = alias,
                force = force,
                requestContext = requestContext,
                customParameters = stableCustomParameters,
                coverSize = coverSize,
                productId = productId,
            )

            when (response) {
                is Resource.Loading -> {
                    withContext(JOINGraph.mainDispatcher) {
                        handleState(TriggerState.Loading)
                    }
                }

                is Resource.Error -> {
                    val data = response.data.orEmpty()
                    val widgetId = resolveWidgetId(
                        alias,
                        data,
                        stableCustomParameters,
                        productId,
                        requestContext,
                    )
                    // As in limitTo, -1 means no limit. For example, maxStories 0 gives an empty
                    // list and an empty items list.
                    val stories = data.mapTriggerData().let { if (maxStories == -1) it else it.take(maxStories) }
                    val widget = resolveWidget(alias, widgetId, stableCustomParameters, productId, requestContext)
                    // In this branch, widget and items are built on ioDispatcher before the
                    // switch. In the Success branch they are built inside the main-dispatcher
                    // block.
                    val items = triggerItems(stories, data, widget, requestContext)
                    withContext(JOINGraph.mainDispatcher) {
                        handleState(
                            TriggerState.Error(
                                widgetId = widgetId,
                                stories = stories,
                                message = response.message.orEmpty(),
                                code = response.code ?: -1,
                                items = items,
                            ),
                        )
                    }
                }

                is Resource.Success -> {
                    val data = response.data.orEmpty()
                    val id = resolveWidgetId(
                        alias,
                        data,
                        stableCustomParameters,
                        productId,
                        requestContext,
                    )
                    withContext(JOINGraph.mainDispatcher) {
                        if (data.isEmpty()) {
                            // Unlike FeedState.Empty, the trigger's Empty state carries no widget
                            // id.
                            handleState(TriggerState.Empty)
                        } else {
                            val widget = resolveWidget(
                                alias,
                                id,
                                stableCustomParameters,
                                productId,
                                requestContext,
                            )
                            val stories = data.mapTriggerData()
                                .let { if (maxStories == -1) it else it.take(maxStories) }
                            val items = triggerItems(
                                stories = stories,
                                data = data,
                                widget = widget,
                                context = requestContext,
                            )
                            // stories holds the limited flat values and items the same stories
                            // grouped per circle. For example, 10 stories with maxStories 4 gives
                            // 4 stories, and as many items or fewer when flows are grouped.
                            handleState(
                                TriggerState.Success(
                                    widgetId = id,
                                    stories = stories,
                                    items = items,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Either reuses the deletion job that is still running or creates a new one. Every caller then
     * starts whichever job was chosen.
     */
    fun deleteStories() {
        val maintenanceJob = synchronized(cacheMaintenanceLock) {
            val existing = cacheMaintenanceJob
            // Only a non-null job that has not finished takes this branch. A null or completed job
            // leads to a new one.
            if (existing?.isCompleted == false) {
                existing
            } else {
                // A still running maintenance job is reused instead of starting another one.
                workScope.launch(ioDispatcher, CoroutineStart.LAZY) { repository.deleteStories() }.also { job ->
                    cacheMaintenanceJob = job
                    // The job is lazy, so it is stored and this handler is attached before any
                    // deletion work runs. Starting happens only after the lock is released.
                    job.invokeOnCompletion {
                        synchronized(cacheMaintenanceLock) {
                            // This identity check stops a finished older job from clearing a newer
                            // job stored after it.
                            if (cacheMaintenanceJob === job) {
                                cacheMaintenanceJob = null
                            }
                        }
                    }
                }
            }
        }
        // Starting a job that is already started does nothing, so a reused job is not run twice.
        maintenanceJob.start()
    }

    internal suspend fun awaitCacheMaintenance() {
        // The job is read under the lock but joined outside it, because join suspends and the lock
        // cannot be held across a suspension. With no job pending it returns at once.
        synchronized(cacheMaintenanceLock) { cacheMaintenanceJob }?.join()
    }

    suspend fun getWidget(widgetId: String): WidgetEntity? = repository.getWidget(widgetId)

    /**
     * An empty widgetId accepts whatever widget the repository resolves. Otherwise the ids must
     * match, so a widgetId "a" against a resolved widget "b" gives null.
     */
    suspend fun resolveWidget(
        alias: String,
        widgetId: String,
        customParameters: Map<String, String>,
        productId: String?,
        requestContext: StoryRequestContext? = null,
    ): WidgetEntity? = repository
        .resolveWidgetForRequest(alias, customParameters, productId, requestContext)
        ?.takeIf { widgetId.isEmpty() || it.id == widgetId }

    /**
     * A null widget becomes a failure raised by error(). Because every Exception is caught, a
     * coroutine cancellation is also turned into a failure instead of being thrown.
     */
    suspend fun resolveWidgetResult(
        alias: String,
        widgetId: String,
        customParameters: Map<String, String>,
        productId: String?,
        requestContext: StoryRequestContext? = null,
    ): Result<WidgetEntity> = try {
        val widget = resolveWidget(
            alias = alias,
            widgetId = widgetId,
            customParameters = customParameters,
            productId = productId,
            requestContext = requestContext,
        ) ?: error("No widget configuration for the current request")
        Result.success(widget)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Parameters and context are frozen before the launch. onResolved then runs in
     * resolutionScope's context and gets either the widget or the failure from
     * resolveWidgetResult.
     */
    fun resolveWidget(
        alias: String,
        widgetId: String,
        customParameters: Map<String, String>,
        productId: String?,
        requestContext: StoryRequestContext? = null,
        onResolved: (Result<WidgetEntity>) -> Unit,
    ) {
        val stableCustomParameters = customParameters.toMap()
        // An explicit context takes priority, and otherwise the context at call time is used.
        val stableRequestContext = requestContext ?: repository.captureStoryRequestContext()
        resolutionScope.launch {
            val result = resolveWidgetResult(
                alias = alias,
                widgetId = widgetId,
                customParameters = stableCustomParameters,
                productId = productId,
                requestContext = stableRequestContext,
            )
            onResolved(result)
            // Cancellation is still propagated after the callback has been told.
            result.exceptionOrNull()?.let { failure ->
                if (failure is CancellationException) throw failure
            }
        }
    }

    /**
     * Takes the first story's widgetId. When that id is null or empty, it asks the repository, and
     * with no widget found the result is an empty string.
     */
    internal suspend fun resolveWidgetId(
        alias: String,
        stories: List<StoryEntity>,
        customParameters: Map<String, String>,
        productId: String?,
        requestContext: StoryRequestContext?,
    ): String = stories.firstOrNull()?.widgetId.orEmpty().ifEmpty {
        repository.resolveWidgetForRequest(alias, customParameters, productId, requestContext)?.id.orEmpty()
    }

    internal suspend fun triggerItems(
        stories: List<TriggerValue>,
        data: List<StoryEntity>,
        widget: WidgetEntity?,
        context: StoryRequestContext?,
    ): List<TriggerItem> {
        // The ids come from the limited stories, so groups cover only the covers that are actually
        // shown.
        val visibleIds = stories.mapTo(LinkedHashSet()) { it.id }
        val groupsByFlow = resumeGroups(
            widget = widget,
            data = data,
            requestContext = context,
            visibleIds = visibleIds,
        ).associateBy { it.flowId }
        // The resume store is waited on only when some flow has a group, so triggers without flow
        // groups never block on it.
        if (groupsByFlow.isNotEmpty()) flowResumeStore.awaitReady()
        // Only an item whose cover story's flowId has a group gets a flowReadState. Every other
        // item is returned unchanged.
        return stories.toTriggerItems(widget?.onePerStoryFlowIds)
            .map { item ->
                groupsByFlow[item.coverStory.flowId]?.let { group ->
                    item.copy(flowReadState = TriggerItemsFlowRead(this, group))
                } ?: item
            }
    }

    /**
     * The stories in data all become items, each with its id, publish date, flow id and analytics
     * id. The visible set decides which of them count as shown. With no widget, enableRead and
     * onePerStoryFlowIds are passed as null.
     */
    private fun resumeGroups(
        widget: WidgetEntity?,
        data: List<StoryEntity>,
        requestContext: StoryRequestContext?,
        visibleIds: Set<String>,
    ): List<FlowContentGroup> =
        buildResumeGroups(
            teamId = requestContext?.teamId,
            enableRead = widget?.enableRead,
            onePerStoryFlowIds = widget?.onePerStoryFlowIds,
            items = data.map { story ->
                FlowContentItem(story.id, story.lastPublishDate, story.flowId, story.analyticsId)
            },
            visibleStoryIds = visibleIds,
        )

    /**
     * The story thumbnail is used as the feed image, and every other field is copied as it is.
     */
    private fun List<StoryEntity>.mapFeedData() = map { story ->
        FeedValue(
            id = story.id,
            analyticsId = story.analyticsId,
            url = story.url,
            lastPublishDate = story.lastPublishDate,
            urlImage = story.thumbnail,
            title = story.title,
            label = story.label,
            poster = story.poster,
            chapters = story.chapters,
            interactions = story.interactions,
            position = story.position,
            isRead = story.isRead,
            hasSound = story.hasSound,
        )
    }

    /**
     * maxStories must be -1 or zero or more, because take rejects any other negative number.
     */
    private fun List<FeedValue>.limitTo(maxStories: Int) =
        if (maxStories == -1) this else take(maxStories)

    /**
     * Chapter pairs are turned into float ChapterValues, crop settings are copied only when they
     * exist, and a missing maxVideosCover becomes 3.
     */
    internal fun List<StoryEntity>.mapTriggerData(): List<TriggerValue> {
        return this.map { story ->
            TriggerValue(
                id = story.id,
                flowId = story.flowId,
                analyticsId = story.analyticsId,
                label = story.label,
                url = story.url,
                lastPublishDate = story.lastPublishDate,
                thumbnail = story.thumbnail,
                coverType = story.coverType,
                chapters = story.chapters.map { ChapterValue(it.first.toFloat(), it.second.toFloat()) },
                position = story.position,
                isRead = story.isRead,
                cropCss = story.cropCss?.let { CropCss(it.transform, it.transformOrigin, it.objectPosition) },
                maxVideosCover = story.maxVideosCover ?: 3,
            )
        }
    }

    fun setVideoMuted(muted: Boolean) {
        // Runs on JOINGraph.mainLocalScope, not workScope, and the caller does not wait for the
        // write to finish.
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            repository.storeMutedVideo(muted)
        }
    }


    /**
     * A null result means no setting has been stored.
     */
    suspend fun getVideoMuted(): Boolean? = withContext(ioDispatcher) {
        repository.getMutedVideo()
    }

    internal val videoMuted: Flow<Boolean>
        get() = repository.mutedVideo


    fun setContentViewed(content: TriggerValue) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            // The viewed key joins the id and the publish date, so story s1 with date 42 is saved
            // as "s1_42". The same story with a new publish date therefore reads as not viewed.
            repository.saveContentViewed("${content.id}_${content.lastPublishDate}")
        }
    }

    /**
     * Uses the same key format as setContentViewed and isContentViewed. All three must stay the
     * same or viewed checks will miss.
     */
    fun setStoryViewed(storyId: String, lastPublishDate: Long) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            val id = "${storyId}_${lastPublishDate}"
            repository.saveContentViewed(id)
        }
    }

    suspend fun isContentViewed(content: TriggerValue): Boolean = withContext(ioDispatcher) {
        repository.isStoryViewed("${content.id}_${content.lastPublishDate}")
    }

    /**
     * The error callback is handed to the repository, which decides when and on which thread it is
     * called.
     */
    fun sendQuizResponse(
        id: String,
        indexSelected: Int,
        quizId: String,
        error: (Int, String) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            repository.sendQuizResponse(id, indexSelected, quizId, error)
        }
    }

    suspend fun isAnsweredInteraction(id: String): Boolean = withContext(ioDispatcher) {
        repository.isAnsweredInteraction(id)
    }

    /**
     * Keeps a quiz answer locally (the answered flag and the chosen option's id), so that
     * isAnsweredInteraction and getMyAnswer see it as soon as this returns.
     */
    suspend fun saveAnswerInteraction(answered: Boolean, interactionId: String, answerId: String) =
        withContext(ioDispatcher) {
            repository.saveAnswerInteraction(answered, interactionId, answerId)
        }

    /**
     * A quiz asks one question, so it is completed once it has an answer.
     */
    suspend fun isCompletedInteraction(quizId: String): Boolean = isAnsweredInteraction(quizId)

    suspend fun getMyAnswer(interactionId: String): String? = withContext(ioDispatcher) {
        repository.getMyAnswer(interactionId)
    }

    fun sendPollResponse(
        id: String,
        indexSelected: Int,
        error: (Int, String) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            repository.sendPollResponse(id, indexSelected, error)
        }
    }

    suspend fun getMyAnswerIndex(interactionId: String): Int? = withContext(ioDispatcher) {
        repository.getMyAnswerIndex(interactionId)
    }

    /**
     * Fetches the poll's options and picks the option to mark as selected, then runs the
     * completion through FetchPollResponseCallback on the main dispatcher.
     */
    fun fetchPollResponse(pollId: String, selectedIndex: Int? = null, completion: (OptionsResponse) -> Unit) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            val result = repository.fetchPollResponse(pollId)
            val selected = when {
                // A non-negative selectedIndex wins. Otherwise a stored answer is used if the poll
                // has been answered, so -1 with a stored answer of 2 gives 2, and neither gives
                // null.
                selectedIndex != null && selectedIndex >= 0 -> selectedIndex
                repository.isAnsweredInteraction(pollId) -> repository.getMyAnswerIndex(pollId)
                else -> null
            }
            withContext(JOINGraph.mainDispatcher) {
                FetchPollResponseCallback(result, completion, selected).run()
            }
        }
    }

    fun saveInteractionState(id: String, state: InteractionState) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            repository.saveInteractionState(id, state)
        }
    }

    /**
     * Blocks the calling thread until the repository returns the state.
     */
    fun getInteractionState(interactionId: String): InteractionState = runBlocking {
        // A state never saved reads as IGNORED, the initial state of an interaction view.
        repository.getInteractionState(interactionId) ?: InteractionState.IGNORED
    }

    fun sendReplyResponse(id: String, value: String) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            repository.sendReplyResponse(id, value)
        }
    }

    /**
     * Each analytics send below is its own launch, so their order relative to each other and to
     * the queued host calls is not fixed.
     */
    fun sendTriggerEvent(
        eventName: JOINTrackingEvent,
        alias: String,
        storyId: String? = null,
        completion: (JOINAnalyticsTrigger) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.sendTriggerEvent(eventName, alias, storyId, completion)
        }
    }

    fun sendFeedEvent(
        eventName: JOINTrackingEvent,
        value: FeedAnalyticsValue,
        errorMessage: String? = null,
        completion: (JOINAnalyticsPlayer) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.sendFeedEvent(eventName, value, errorMessage, completion)
        }
    }

    fun sendStoryEvent(
        event: JOINTrackingEvent,
        storyPayload: StoryEventPayload,
        widgetPayload: WidgetAnalyticsPayload?,
        completion: (Map<String, Any?>) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.sendStoryEvent(event, storyPayload, widgetPayload, completion)
        }
    }

    fun sendWidgetEvent(
        event: JOINTrackingEvent,
        widgetPayload: WidgetAnalyticsPayload,
        storyId: String?,
        completion: (Map<String, Any?>) -> Unit,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.sendWidgetEvent(event, widgetPayload, storyId, completion)
        }
    }

    /**
     * The host's settings, conversions and page events run one at a time on IO, in the order they
     * were called, so a conversion sent right after setTrackingUserId or setSegmentationKey carries
     * the new value, and init's segmentation reset never lands after the host's own key.
     */
    private val hostAnalyticsCalls = Channel<suspend () -> Unit>(Channel.UNLIMITED).also { calls ->
        JOINGraph.mainLocalScope.launch(ioDispatcher) { for (call in calls) call() }
    }

    /**
     * pageViewingTime defaults to 0 and may also be passed as null.
     */
    fun sendPageEvent(event: JOINTrackingEvent, pageViewingTime: Long? = 0L) {
        // On the unlimited channel, trySend does not wait for the send to run. The single consumer
        // runs the call after every call queued before it.
        hostAnalyticsCalls.trySend {
            analyticsRepository.sendPageEvent(event, pageViewingTime)
        }
    }

    /**
     * Unlike page events, metrics are not queued, so they don't wait behind host settings or
     * conversions.
     */
    fun sendMetric(
        metricName: JOINTrackingEvent,
        value: Long,
        storyEventPayload: StoryEventPayload? = null,
        widgetPayload: WidgetAnalyticsPayload? = null,
    ) {
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.sendMetrics(metricName, value, storyEventPayload, widgetPayload)
        }
    }

    /**
     * The queued call is run in order with the other host calls, as described above.
     */
    fun setTrackingUserId(userId: String?) {
        hostAnalyticsCalls.trySend {
            analyticsRepository.setTrackingUserId(userId)
        }
    }

    fun sendConversion(conversionName: String, conversionType: String) {
        hostAnalyticsCalls.trySend {
            analyticsRepository.sendConversion(conversionName, conversionType)
        }
    }

    fun setSegmentationKey(value: String?) {
        hostAnalyticsCalls.trySend {
            analyticsRepository.setSegmentationKey(value)
        }
    }

    fun flushAndStopAnalyticsTimer() {
        // Both steps run in one coroutine, so the timer is stopped only after the flush has
        // returned.
        JOINGraph.mainLocalScope.launch(ioDispatcher) {
            analyticsRepository.flush()
            analyticsRepository.stopTimer()
        }
    }

    fun startAnalyticsTimer() {
        // Runs directly on the caller's thread, not in a coroutine.
        analyticsRepository.startTimer()
    }
}
