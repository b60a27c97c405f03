/*
 * Loads story lists for a request key from the network, the local store or an in-memory session
 * snapshot, and keeps all three in step, alongside pass-through calls for quiz, poll and reply
 * answers. Each public fetch first captures a RuntimeRequestContext (configuration, request
 * context and fetchCoordinator generation) under runtimeLock. Every later step checks that
 * generation through ensureCurrent, so work started under an older configuration can be told apart
 * from current work. Network results go through responseMapper and persistMappedStories, which
 * writes the store, the update timestamp, the session snapshot and optionally the flow resume
 * catalog. Read flags are always recomputed from viewed-content tags before stories are returned
 * from the store or a snapshot.
 */
package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.local.JOINLocalRepository
import com.telverio.androidsdk.internal.data.local.RuntimeConfiguration
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import com.telverio.androidsdk.internal.data.remote.JOINRemoteRepository
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

internal class JOINRepository(
    private val remote: JOINRemoteRepository,
    private val local: JOINLocalRepository,
    private val refreshScope: CoroutineScope,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val sessionSnapshots: StorySessionSnapshotStore = StorySessionSnapshotStore(),
    private val fetchCoordinator: StoryFetchCoordinator = StoryFetchCoordinator(refreshScope),
    private val responseMapper: StoryResponseMapper = StoryResponseMapper(),
    private val requestContextProvider: (String) -> StoryRequestContext = { teamId -> StoryRequestContext.capture(teamId) },
    val flowResumeStore: FlowResumeStore = FlowResumeStore(),
) {
    companion object {
        /**
         * Age limit for deleteStories: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms. The trailing L
         * makes the last multiplication Long.
         */
        const val FIFTEEN_DAYS_IN_MILLIS = 15 * 24 * 60 * 60 * 1000L
        /**
         * Background refreshes are skipped when the key was updated less than 3,600,000 ms ago,
         * unless a callback asked for the refresh.
         */
        private const val STORIES_FRESHNESS_MS = 60L * 60L * 1000L // 1 hour
    }

    // Guards the runtime configuration, sessionSnapshots, requestWidgetIds and flowResumeStore
    // updates, so a configuration change and its cache clearing cannot interleave with a snapshot
    // write.
    private val runtimeLock = Any()
    // Maps a request key to the widget id last seen for it. putSessionSnapshotIfCurrent fills it,
    // resolveWidgetForRequest reads it, and a runtime change or purge clears it.
    private val requestWidgetIds = mutableMapOf<String, String>()

    /**
     * Stores the runtime identity (teamId, apiKey). When it changed, in-flight fetches are
     * cancelled and the in-memory session caches are cleared.
     */
    fun setRuntimeConfiguration(teamId: String, apiKey: String?) {
        synchronized(runtimeLock) {
            // The local call reports whether the identity actually changed. Calling it with the
            // same values keeps fetches and caches intact.
            val changed = local.setRuntimeConfiguration(teamId, apiKey)
            if (changed) {
                fetchCoordinator.cancelFetches()
                sessionSnapshots.clear()
                requestWidgetIds.clear()
            }
        }
    }

    // Returns null until a runtime configuration exists. Otherwise it builds a context for the
    // configured team, which callers can pass back into later fetches.
    fun captureStoryRequestContext(): StoryRequestContext? = synchronized(runtimeLock) {
        val configuration = local.runtimeConfiguration ?: return null
        requestContextProvider(configuration.teamId)
    }

    // Returns null both when no configuration is set and when a supplied context belongs to
    // another team. For example, configured team "A" with a context for "B" makes fetchStories
    // return sdkNotInitializedError. The generation is read under the same lock as the
    // configuration, so the two always match.
    private fun captureRuntimeContext(
        requestContext: StoryRequestContext? = null
    ): RuntimeRequestContext? = synchronized(runtimeLock) {
        val configuration = local.runtimeConfiguration ?: return null
        val capturedContext = requestContext
            ?.takeIf { it.teamId == configuration.teamId }
            ?: if (requestContext == null) {
                requestContextProvider(configuration.teamId)
            } else {
                return null
            }
        RuntimeRequestContext(configuration, capturedContext, fetchCoordinator.currentGeneration())
    }

    suspend fun storeMutedVideo(muted: Boolean) {
        local.setVideoMuted(muted)
    }

    suspend fun getMutedVideo() = local.getVideoMuted()

    val mutedVideo get() = local.videoMuted

    suspend fun fetchStories(
        alias: String,
        force: Boolean,
        customParameters: Map<String, String> = mapOf(),
        coverSize: Pair<Int, Int> = Pair(0, 0),
        productId: String? = null,
        requestContext: StoryRequestContext? = null,
    ): Resource<List<StoryEntity>> {
        // Takes a copy of the parameters, so changes the caller makes to its map later cannot
        // alter the keys or the request.
        val requestCustomParameters = customParameters.toMap()
        val runtimeContext = captureRuntimeContext(requestContext)
            ?: return sdkNotInitializedError()
        val configuration = runtimeContext.configuration
        // The primary key covers context, alias, parameters and productId. It addresses the stored
        // stories, snapshots and widget ids.
        val aliasWithParameters = StoryRequestKey.create(
            context = runtimeContext.requestContext,
            alias = alias,
            customParameters = requestCustomParameters,
            productId = productId,
        )
        // The legacy key is only used to build an alternative viewed tag, so reads recorded under
        // the older tag format still count.
        val legacyAliasWithParameters = StoryRequestKey.legacy(
            alias = alias,
            customParameters = requestCustomParameters,
            language = runtimeContext.requestContext.language,
        )

        // Goes to the network when forced or when the local store is empty. Otherwise it serves
        // the snapshot or the stored stories.
        if (force || local.isEmpty()) {
            return try {
                val response = remote.fetchStories(
                    apiKey = configuration.apiKey,
                    requestContext = runtimeContext.requestContext,
                    alias = alias,
                    customParameters = requestCustomParameters.toMutableMap(),
                    coverSize = coverSize,
                    productId = productId,
                )
                // Checked after the network wait and before anything is mapped or written.
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                // Passes local::getStories, so the mapper can see the stories already stored when
                // it derives read state.
                val mappedResponse = responseMapper.map(
                    response = response,
                    alias = alias,
                    requestKey = aliasWithParameters,
                    legacyRequestKey = legacyAliasWithParameters,
                    readMappingPolicy = StoryReadMappingPolicy.DERIVE_FROM_VIEWED_TAGS,
                    initializeStoriesForFetch = local::getStories,
                )
                // A disabled response stores an empty list for the key, which replaces whatever
                // stories it had. A null or false value keeps the mapped stories.
                val stories = if (response.disabled == true) {
                    emptyList()
                } else {
                    mappedResponse.stories
                }
                persistMappedStories(runtimeContext, aliasWithParameters, mappedResponse, stories, updateResumeCatalog = true)
                // Flags are recomputed after persisting, so stories read on this device show as
                // read even in a fresh response.
                Resource.Success(stories.withFreshReadFlags(legacyAliasWithParameters))
            } catch (e: IOException) {
                // On network failure, cached stories are returned inside the Error as fallback
                // data. The generation is checked before and after the read, so stale data is not
                // returned after a runtime change. Other exception types propagate.
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                val localStories = getLocalStories(aliasWithParameters, legacyAliasWithParameters)
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                apiErrorResource(e, localStories)
            } catch (e: HttpException) {
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                val localStories = getLocalStories(aliasWithParameters, legacyAliasWithParameters)
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                apiErrorResource(e, localStories)
            }
        } else {
            try {
                // Snapshots hold stories as they were stored, so their flags are refreshed to pick
                // up views recorded since.
                val stories = sessionSnapshots.get(aliasWithParameters)
                    ?.withFreshReadFlags(legacyAliasWithParameters)
                    ?: getLocalStories(aliasWithParameters, legacyAliasWithParameters)
                // Stores the result back, so the next non-forced call is served from memory. It
                // also records the widget id.
                putSessionSnapshotIfCurrent(runtimeContext, aliasWithParameters, stories)
                return Resource.Success(stories)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes an Error with code -1 and no fallback data.
                return Resource.Error("Database issue: ${e.message}", -1)
            }
        }
    }

    // region Standalone widget fetch

    suspend fun fetchStandaloneStories(
        alias: String,
        customParameters: Map<String, String> = mapOf(),
        productId: String? = null,
        policy: StoryFetchPolicy = StoryFetchPolicy.NETWORK_FIRST,
        requestContext: StoryRequestContext? = null,
        onUpdate: (suspend (Resource<List<StoryEntity>>) -> Unit)? = null,
    ): Resource<List<StoryEntity>> {
        // Unlike fetchStories, this never reads session snapshots and never updates the resume
        // catalog. onUpdate receives every result: on the local path the cached list first and
        // maybe a refreshed list later, otherwise just the network result.
        val requestCustomParameters = customParameters.toMap()
        val runtimeContext = captureRuntimeContext(requestContext)
            ?: return sdkNotInitializedError().also { onUpdate?.invoke(it) }
        val aliasWithParameters = StoryRequestKey.create(
            context = runtimeContext.requestContext,
            alias = alias,
            customParameters = requestCustomParameters,
            productId = productId,
        )
        val legacyAliasWithParameters = StoryRequestKey.legacy(
            alias = alias,
            customParameters = requestCustomParameters,
            language = runtimeContext.requestContext.language,
        )

        if (policy == StoryFetchPolicy.LOCAL_THEN_REFRESH) {
            // A database failure here counts as no local stories, which falls through to the
            // network path.
            val localStories = try {
                getLocalStories(aliasWithParameters, legacyAliasWithParameters)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            if (localStories.isNotEmpty()) {
                fetchCoordinator.ensureCurrent(runtimeContext.generation)
                val localResource = Resource.Success(localStories)
                onUpdate?.invoke(localResource)
                // With an onUpdate callback, the refresh ignores the freshness window, because the
                // caller can receive the new list. Without one, a recent update skips the refresh.
                launchStandaloneRefresh(
                    alias = alias,
                    customParameters = requestCustomParameters,
                    productId = productId,
                    aliasWithParameters = aliasWithParameters,
                    legacyAliasWithParameters = legacyAliasWithParameters,
                    runtimeContext = runtimeContext,
                    respectFreshnessWindow = onUpdate == null,
                    onRefreshed = onUpdate,
                )
                return localResource
            }
        }

        // Reached by NETWORK_FIRST, by any other policy, and by LOCAL_THEN_REFRESH when nothing is
        // cached.
        val remoteResult = fetchStandaloneRemoteSingleFlight(
            alias = alias,
            customParameters = requestCustomParameters,
            productId = productId,
            aliasWithParameters = aliasWithParameters,
            legacyAliasWithParameters = legacyAliasWithParameters,
            runtimeContext = runtimeContext,
        )
        onUpdate?.invoke(remoteResult)
        return remoteResult
    }

    private fun launchStandaloneRefresh(
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
        aliasWithParameters: String,
        legacyAliasWithParameters: String,
        runtimeContext: RuntimeRequestContext,
        respectFreshnessWindow: Boolean = true,
        onRefreshed: (suspend (Resource<List<StoryEntity>>) -> Unit)? = null,
    ) {
        // The generation is captured now, so the launched coroutine checks against the runtime
        // that started it.
        val generation = runtimeContext.generation
        // Runs in refreshScope rather than the caller's coroutine, so the refresh continues after
        // this method has returned.
        refreshScope.launch {
            try {
                val lastUpdate = local.storiesUpdatedAt(aliasWithParameters)
                fetchCoordinator.ensureCurrent(generation)
                // Example: last updated 30 minutes ago, so 1,800,000 < 3,600,000 and the refresh
                // is skipped. At 61 minutes it runs.
                if (respectFreshnessWindow && nowProvider() - lastUpdate < STORIES_FRESHNESS_MS) {
                    return@launch
                }
                val refreshed = fetchStandaloneRemoteSingleFlight(
                    alias = alias,
                    customParameters = customParameters,
                    productId = productId,
                    aliasWithParameters = aliasWithParameters,
                    legacyAliasWithParameters = legacyAliasWithParameters,
                    runtimeContext = runtimeContext,
                )
                // Only successes reach the callback. Errors and fallback data from a failed
                // refresh are dropped.
                if (refreshed is Resource.Success) {
                    fetchCoordinator.ensureCurrent(generation)
                    onRefreshed?.invoke(refreshed)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Background refresh is best-effort.
            }
        }
    }

    // Both the immediate network path and background refreshes go through
    // fetchCoordinator.singleFlight, with the request key and the generation they expect.
    private suspend fun fetchStandaloneRemoteSingleFlight(
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
        aliasWithParameters: String,
        legacyAliasWithParameters: String,
        runtimeContext: RuntimeRequestContext,
    ): Resource<List<StoryEntity>> = fetchCoordinator.singleFlight(
        requestKey = aliasWithParameters,
        expectedGeneration = runtimeContext.generation,
    ) {
        fetchStandaloneRemote(
            alias = alias,
            customParameters = customParameters,
            productId = productId,
            aliasWithParameters = aliasWithParameters,
            legacyAliasWithParameters = legacyAliasWithParameters,
            runtimeContext = runtimeContext,
        )
    }

    // Differs from the fetchStories network path in several ways. Fetched stories start unread
    // from an empty initial list, no cover size is sent, the resume catalog is untouched, and
    // flags are not refreshed on success.
    private suspend fun fetchStandaloneRemote(
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
        aliasWithParameters: String,
        legacyAliasWithParameters: String,
        runtimeContext: RuntimeRequestContext,
    ): Resource<List<StoryEntity>> {
        val generation = runtimeContext.generation
        val configuration = runtimeContext.configuration
        return try {
            val response = remote.fetchStories(
                apiKey = configuration.apiKey,
                requestContext = runtimeContext.requestContext,
                alias = alias,
                productId = productId,
                customParameters = customParameters.toMutableMap(),
            )
            val mappedResponse = responseMapper.map(
                response = response,
                alias = alias,
                requestKey = aliasWithParameters,
                legacyRequestKey = legacyAliasWithParameters,
                readMappingPolicy = StoryReadMappingPolicy.INITIALIZE_UNREAD,
                initializeStoriesForFetch = {
                    listOf()
                },
            )
            val stories = if (response.disabled == true) {
                emptyList()
            } else {
                mappedResponse.stories
            }
            persistMappedStories(runtimeContext, aliasWithParameters, mappedResponse, stories, updateResumeCatalog = false)
            Resource.Success(stories)
        } catch (e: IOException) {
            fetchCoordinator.ensureCurrent(generation)
            val localStories = getLocalStories(aliasWithParameters, legacyAliasWithParameters)
            fetchCoordinator.ensureCurrent(generation)
            apiErrorResource(e, localStories)
        } catch (e: HttpException) {
            fetchCoordinator.ensureCurrent(generation)
            val localStories = getLocalStories(aliasWithParameters, legacyAliasWithParameters)
            fetchCoordinator.ensureCurrent(generation)
            // A gone or missing resource with a non-empty cache becomes a Success. For example,
            // 410 with three cached stories returns those three. A 404 with nothing cached returns
            // an Error with empty data.
            if ((e.code() == 404 || e.code() == 410) && localStories.isNotEmpty()) {
                Resource.Success(localStories)
            } else {
                apiErrorResource(e, localStories)
            }
        }
    }

    // endregion

    suspend fun saveContentViewed(tag : String){
        local.saveContentViewed(tag)
    }
    suspend fun isStoryViewed(tag : String):Boolean{
        return local.isContentViewed(tag)
    }

    suspend fun getWidget(widgetId: String) = local.getWidget(widgetId)

    suspend fun getWidgetForCurrentRuntime(widgetId: String): WidgetEntity? {
        // Null when no runtime is configured. Unlike getWidget, the result is checked against the
        // current generation before it is returned.
        val runtimeContext = captureRuntimeContext() ?: return null
        return local.getWidget(widgetId).also {
            fetchCoordinator.ensureCurrent(runtimeContext.generation)
        }
    }

    suspend fun getLatestWidgetByAlias(alias: String) = local.getLatestWidgetByAlias(alias)

    suspend fun resolveWidgetForRequest(
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
        requestContext: StoryRequestContext? = null,
    ): WidgetEntity? {
        val requestCustomParameters = customParameters.toMap()
        val runtimeContext = captureRuntimeContext(requestContext) ?: return null
        val requestKey = StoryRequestKey.create(
            context = runtimeContext.requestContext,
            alias = alias,
            customParameters = requestCustomParameters,
            productId = productId,
        )
        // The in-memory map is read under the lock together with the generation check, so a
        // concurrent clear cannot give a widget id from another runtime.
        val requestWidgetId = synchronized(runtimeLock) {
            fetchCoordinator.ensureCurrent(runtimeContext.generation)
            requestWidgetIds[requestKey]
        }
        // Falls back to the widget id on the first stored story for the key. If neither source has
        // one, the function returns null.
        val widgetId = requestWidgetId ?: run {
            local.getStories(requestKey).firstOrNull()?.widgetId
        }
        fetchCoordinator.ensureCurrent(runtimeContext.generation)
        val widget = local.getWidget(widgetId ?: return null)
        fetchCoordinator.ensureCurrent(runtimeContext.generation)
        return widget
    }

    suspend fun sendQuizResponse(
        id: String,
        indexSelected: Int,
        quizId: String,
        error: (Int, String) -> Unit
    ) {
        if(local.isAnsweredInteraction(quizId)) return //Already answered in the past, so we return without sending the request
        // The remote send happens before the answer is marked. If sendInteractionResponse throws,
        // the quiz stays unanswered and a later call sends it again.
        remote.sendInteractionResponse(quizId, indexSelected, error)
        local.interactionAnswered(quizId)
        local.storeResponse(quizId, id)
    }

    /**
     * Keeps a quiz answer locally without sending it: the answered flag (only ever set, never
     * cleared) and the chosen option's id. sendQuizResponse skips a quiz stored this way.
     */
    suspend fun saveAnswerInteraction(answered: Boolean, interactionId: String, answerId: String) {
        // The answered flag is only ever set, never cleared. A false value still stores the answer
        // id.
        if (answered) local.interactionAnswered(interactionId)
        local.storeResponse(interactionId, answerId)
    }

    suspend fun isAnsweredInteraction(id: String): Boolean {
        return local.isAnsweredInteraction(id)
    }

    suspend fun getMyAnswer(interactionId: String) = local.getMyAnswer(interactionId)

    suspend fun sendPollResponse(
        interactionId: String,
        indexSelected: Int,
        error: (Int, String) -> Unit
    ) {
        if(local.isAnsweredInteraction(interactionId)) return //Already answered in the past, so we return without sending the request
        // Polls mark the answer and store the index before sending. If the send fails, this method
        // will not retry, because the first check now returns early.
        local.interactionAnswered(interactionId)
        local.storeIndexResponse(interactionId, indexSelected)

        remote.sendInteractionResponse(interactionId, indexSelected, error)
    }

    suspend fun getMyAnswerIndex(interactionId: String) = local.getMyAnswerIndex(interactionId)

    suspend fun fetchPollResponse(pollId: String) = remote.fetchPollResponse(pollId)

    suspend fun sendReplyResponse(id: String, value: String) {
        remote.sendReplyResponse(id, value)
    }

    suspend fun deleteStories() {
        //Update the last update in DB and check with the initial time if greater than 15 days to delete all stories
        val lastUpdate = local.lastUpdateDateTime()
        val currentTime = System.currentTimeMillis()
        if (lastUpdate + FIFTEEN_DAYS_IN_MILLIS < currentTime) {
            // Fetches are cancelled before deletion, and the caches are cleared after it under the
            // lock, matching the steps of a runtime change.
            fetchCoordinator.cancelFetches()
            local.deleteStories()
            synchronized(runtimeLock) {
                sessionSnapshots.clear()
                requestWidgetIds.clear()
            }
            // Resets the timestamp, so the next purge can happen no sooner than 15 days from now.
            local.setLastUpdateDateTime()
        }
    }

    suspend fun saveInteractionState(id: String, state: InteractionState) = local.saveInteractionState(id, state)

    suspend fun getInteractionState(interactionId: String) = local.getInteractionState(interactionId)

    private fun apiErrorResource(
        exception: IOException,
        data: List<StoryEntity>,
    ): Resource.Error<List<StoryEntity>> {
        // Both overloads turn the exception into a message and code, and attach the given stories
        // as fallback data.
        val apiError = JOINApiErrorLogger.fromIOException(exception)
        return Resource.Error(apiError.message, apiError.code, data)
    }

    private fun sdkNotInitializedError(): Resource.Error<List<StoryEntity>> {
        // Uses the same -1 code as database errors. Callers can tell them apart only by the
        // message.
        return Resource.Error("JOINStories.init must be called before loading stories", code = -1)
    }

    private fun apiErrorResource(
        exception: HttpException,
        data: List<StoryEntity>,
    ): Resource.Error<List<StoryEntity>> {
        val apiError = JOINApiErrorLogger.fromHttpException(exception)
        return Resource.Error(apiError.message, apiError.code, data)
    }

    private suspend fun getLocalStories(
        requestKey: String,
        legacyRequestKey: String? = null,
    ): List<StoryEntity> {
        // The optional legacy key only widens which viewed tags count. It does not change which
        // stories are loaded.
        return local.getStories(requestKey).withFreshReadFlags(legacyRequestKey)
    }

    private suspend fun List<StoryEntity>.withFreshReadFlags(
        legacyRequestKey: String? = null,
    ): List<StoryEntity> {
        // Collects the candidate tags for every story and looks them all up in one batch call. A
        // story is read if any of its candidates was viewed.
        val candidateTagsByStory = map { story -> story.viewedTagCandidates(legacyRequestKey) }
        val viewedTags = local.getViewedContentTags(candidateTagsByStory.flatten())

        return mapIndexed { index, story ->
            story.copy(isRead = candidateTagsByStory[index].any(viewedTags::contains))
        }
    }

    private fun StoryEntity.viewedTagCandidates(legacyRequestKey: String?): List<String> =
        buildList {
            // Example: id "s1" with lastPublishDate 100 gives "s1_100". A republish changes the
            // tag, so the story shows as unread again.
            add("${id}_$lastPublishDate")
            // A legacy tag is added only when a legacy key is given and analyticsId is not blank.
            // For example, "a-k_100" for analyticsId "a" and key "k". A tag equal to the first one
            // is skipped.
            val legacyTag = legacyRequestKey
                ?.takeIf { analyticsId.isNotBlank() }
                ?.let { legacyKey -> "$analyticsId-${legacyKey}_$lastPublishDate" }
            if (legacyTag != null && legacyTag != first()) {
                add(legacyTag)
            }
        }

    private fun putSessionSnapshotIfCurrent(
        runtimeContext: RuntimeRequestContext,
        requestKey: String,
        stories: List<StoryEntity>,
        widgetId: String? = stories.firstOrNull()?.widgetId,
    ) {
        synchronized(runtimeLock) {
            // Checked under the same lock that clears the caches. A snapshot from a superseded
            // runtime therefore cannot be stored after the clear.
            fetchCoordinator.ensureCurrent(runtimeContext.generation)
            sessionSnapshots.put(requestKey, stories)
            if (!widgetId.isNullOrBlank()) {
                requestWidgetIds[requestKey] = widgetId
            }
        }
    }

    private suspend fun persistMappedStories(
        runtimeContext: RuntimeRequestContext,
        requestKey: String,
        mappedResponse: MappedStoriesResponse,
        stories: List<StoryEntity>,
        updateResumeCatalog: Boolean = false,
    ) {
        val generation = runtimeContext.generation
        // The whole write sequence runs inside the coordinator's persistence lock for this
        // generation. The order is stories, timestamp, snapshot, then resume catalog.
        fetchCoordinator.withPersistenceLock(generation) {
            local.replaceStoriesForAlias(
                aliasWithParams = requestKey,
                widget = mappedResponse.widget,
                stories = stories,
            ) {
                // The replace step receives a generation check it can run during the write.
                fetchCoordinator.ensureCurrent(generation)
            }
            fetchCoordinator.ensureCurrent(generation)
            local.setStoriesUpdatedAt(requestKey, nowProvider())
            fetchCoordinator.ensureCurrent(generation)
            // Records the widget id from the response, not from the first story, so an empty story
            // list still maps the key to its widget.
            putSessionSnapshotIfCurrent(runtimeContext, requestKey, stories, mappedResponse.widget.id)
            if (updateResumeCatalog) {
                synchronized(runtimeLock) {
                    fetchCoordinator.ensureCurrent(generation)
                    // Replaces the flows known for this key with the distinct non-null flowIds of
                    // the stories.
                    flowResumeStore.updateWidgetFlows(
                        widgetKey = requestKey,
                        teamId = runtimeContext.requestContext.teamId,
                        flowIds = stories.mapNotNull { story -> story.flowId }.toSet(),
                    )
                }
            }
        }
    }

    // Holds one consistent set of configuration, request context and generation for the whole of a
    // call, so later steps never re-read shared state.
    private data class RuntimeRequestContext(
        val configuration: RuntimeConfiguration,
        val requestContext: StoryRequestContext,
        val generation: Long,
    )

}
