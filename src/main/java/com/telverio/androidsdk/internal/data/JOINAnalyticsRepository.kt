/*
 * Builds analytics events for stories, widgets, pages, metrics and conversions, and batches them
 * for upload through the remote repository. Each public send method reads story or widget records
 * from the local repository and merges them with caller payloads. It then adds device and app
 * context from globalEventInfo and a location pair from buildLocationMap, converts the map to a
 * JsonObject and passes it to track. track appends the event to a mutex-guarded buffer and flushes
 * once 10 events are queued, while a timer coroutine started at construction flushes every 10
 * seconds. sendTriggerEvent and sendFeedEvent differ: they only build an object and hand it to
 * their callback.
 */
package com.telverio.androidsdk.internal.data

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.telverio.androidsdk.JOINAnalyticsPlayer
import com.telverio.androidsdk.JOINAnalyticsTrigger
import com.telverio.androidsdk.internal.data.local.JOINLocalRepository
import com.telverio.androidsdk.internal.data.model.DeviceConfig
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.model.StoryEventPayload
import com.telverio.androidsdk.internal.data.model.WidgetAnalyticsPayload
import com.telverio.androidsdk.internal.data.model.toCategory
import com.telverio.androidsdk.internal.data.remote.JOINRemoteRepository
import com.telverio.androidsdk.internal.ui.feed.model.FeedAnalyticsValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Every dependency is supplied through the constructor. The class owns its coroutine scope and
 * event buffer, so events from all send methods share one queue and one flush schedule.
 */
internal class JOINAnalyticsRepository(
    private val remote: JOINRemoteRepository,
    private val local: JOINLocalRepository,
    private val deviceConfig: DeviceConfig,
    private val resources: Resources
) {
    companion object {
        /**
         * Reported as event_integration_app_source on every event that goes through
         * globalEventInfo.
         */
        private const val APP_SOURCE = "sdk"
        /**
         * Used by buildLocationMap as event_integration_app_location whenever the page name is
         * null or blank.
         */
        private const val DEFAULT_APP_LOCATION = "main"
    }

    /**
     * Pending events in arrival order. They are read or changed only inside mutex.withLock, in
     * track and flush, because the send methods and the timer loop can run on different IO threads
     * at once.
     */
    private val buffer = mutableListOf<JsonObject>()
    /**
     * A kotlinx Mutex is not reentrant, which is why track releases it before calling flush.
     */
    private val mutex = Mutex()

    /**
     * Once track sees the buffer reach this size, it flushes at once instead of waiting for the
     * timer.
     */
    private val maxBatchSize = 10
    /**
     * Timer period in milliseconds, so the buffer is sent at least every 10 seconds while the
     * timer runs.
     */
    private val flushInterval = 10_000L

    /**
     * IO dispatcher for the network send. SupervisorJob keeps one failed child from cancelling the
     * scope, so startTimer can still launch a new loop in it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Replaced by startTimer and cancelled by stopTimer. It is assigned in init, so it always
     * refers to the most recently launched loop.
     */
    private var flushJob: Job

    init {
        // Periodically send whatever is buffered.
        flushJob = scope.launch {
            // The loop ends when the job is cancelled: delay throws on cancellation and isActive
            // turns false.
            while (isActive) {
                // The delay comes before the flush, so the first periodic send happens one
                // interval after construction, not immediately.
                delay(flushInterval)
                flush()
            }
        }
    }

    /**
     * Builds a JOINAnalyticsTrigger stamped with the current time and the team id, and passes it
     * to completion. Nothing is handed to track, so the object never enters the buffer.
     */
    suspend fun sendTriggerEvent(
        eventName: JOINTrackingEvent,
        alias: String,
        storyId: String? = null,
        completion: (JOINAnalyticsTrigger) -> Unit
    ) {
        val now = System.currentTimeMillis()
        // This literal is separate from the SDK version string written in globalEventInfo;
        // changing one does not change the other.
        val version = "3.10.0"
        val event = JOINAnalyticsTrigger(
            eventOwner = local.teamId,
            cpWidgetAlias = alias,
            cpWidgetVersion = version,
            date = now,
            eventTypeName = eventName.value,
            storyClicked = storyId
        )

        completion(event)
    }

    /**
     * Maps the FeedAnalyticsValue fields one to one onto a JOINAnalyticsPlayer with the current
     * time and team id, then returns it only through completion. Like sendTriggerEvent, it adds
     * nothing to the buffer.
     */
    suspend fun sendFeedEvent(
        eventName: JOINTrackingEvent,
        value: FeedAnalyticsValue,
        errorMessage: String? = null,
        completion: (JOINAnalyticsPlayer) -> Unit
    ) {
        val now = System.currentTimeMillis()
        val event = JOINAnalyticsPlayer(
            storyPageCount = value.chapterCount,
            eventOwner = local.teamId,
            storyId = value.id,
            date = now,
            cpIndex = value.chapterIndex,
            cpTitle = value.title,
            eventTypeName = eventName.value,
            ctaUrl = value.ctaUrl
        )

        completion(event)
    }

    /**
     * Builds a story event in three layers. baseMap holds common story fields, taken from the
     * locally stored story with a fallback to the caller's payload map. finalMap adds fields
     * specific to the event type. The widget fields, global context and location are then merged
     * around them. The result is queued through track, and the same untransformed map is passed to
     * completion.
     */
    suspend fun sendStoryEvent(
        event: JOINTrackingEvent,
        storyEventPayload: StoryEventPayload,
        widgetPayload: WidgetAnalyticsPayload?,
        completion: (Map<String, Any?>) -> Unit = { _ -> }
    ) {
        // When no local story is found, every story field with a fallback below is read from the
        // payload map instead.
        val story =
            local.getStory(storyEventPayload.id)
        val data = storyEventPayload.payload

        // Uses the second component of the last chapter, times 1000, cut to Int: a value of 12
        // gives 12000. If the story or its chapters are missing, it falls back to a payload Int;
        // any other type there yields null.
        val storyDuration =
            story?.chapters?.lastOrNull()?.let {
                (it.second * 1000).toInt()
            } ?: data["story_duration"] as? Int

        // A null currentChapter counts as chapter 0. An index past the end makes getOrNull return
        // null, which drops through to the payload value.
        val chapterDuration =
            story?.chapters?.getOrNull(storyEventPayload.currentChapter ?: 0)?.let {
                (it.second * 1000).toInt()
            } ?: data["story_chapter_duration"] as? Int

        // The stored value is divided by 1000, so 5000 becomes 5. The payload fallback is used as
        // given, without division.
        val lastPublishDate =
            story?.lastPublishDate?.let { it / 1000 }
                ?: data["story_last_published_date"]

        // startViewingTime is taken as the epoch-millisecond start of viewing. Zero or a negative
        // value reports 0; otherwise the result is the time elapsed until now, e.g. a start of
        // 1_000_000 with now at 1_004_500 gives 4500.
        val storyViewingTime =
            if (storyEventPayload.startViewingTime > 0)
                System.currentTimeMillis() - storyEventPayload.startViewingTime
            else 0L

        // Same rule as storyViewingTime, applied to the current chapter's start time.
        val chapterViewingTime =
            if (storyEventPayload.startChapterViewingTime > 0)
                System.currentTimeMillis() - storyEventPayload.startChapterViewingTime
            else 0L

        // story_muted, story_displayed_format and both is_active flags are constants, and
        // story_has_subtitles has no payload fallback. The remaining story fields prefer the
        // stored story over the payload.
        val baseMap = mutableMapOf<String, Any?>(
            "story_id" to (story?.analyticsId ?: data["story_id"]),
            "story_title" to (story?.title ?: data["story_title"]),
            "story_label" to (story?.label ?: data["story_label"]),
            "story_last_published_date" to lastPublishDate,
            "story_has_subtitles" to story?.hasSubtitles,
            "story_has_interactions" to
                    (story?.interactions?.isNotEmpty()
                        ?: data["story_has_interactions"]),
            "story_has_sound" to
                    (story?.hasSound
                        ?: data["story_has_sound"]),
            "story_chapter_count" to
                    (story?.chapters?.size
                        ?: data["story_chapter_count"]),
            "story_interaction_count" to
                    (story?.interactions?.size
                        ?: data["story_interaction_count"]),
            "story_duration" to storyDuration,
            "story_chapter_index" to storyEventPayload.currentChapter,
            "story_chapter_duration" to chapterDuration,
            "story_index_in_widget" to storyEventPayload.currentPosition,
            "story_previous_chapter_index" to storyEventPayload.previousChapter,
            "story_muted" to false,
            "story_displayed_format" to "mobile",
            "story_completion" to storyEventPayload.progressStory,
            "story_chapter_completion" to storyEventPayload.progressChapter,
            "story_viewing_time" to storyViewingTime,
            "story_chapter_viewing_time" to chapterViewingTime,
            "story_is_active" to true,
            "story_chapter_is_active" to true,
            "story_version" to
                    (story?.storyVersion
                        ?: data["story_version"])
        )

        // The three chapter-view events drop only the chapter viewing time. EVENT_STORY_VIEW drops
        // both viewing times. All other events keep both.
        when (event) {
            JOINTrackingEvent.EVENT_STORY_FIRST_CHAPTER_VIEW,
            JOINTrackingEvent.EVENT_STORY_LAST_CHAPTER_VIEW,
            JOINTrackingEvent.EVENT_STORY_CHAPTER_VIEW -> {
                baseMap.remove("story_chapter_viewing_time")
            }

            JOINTrackingEvent.EVENT_STORY_VIEW -> {
                baseMap.remove("story_viewing_time")
                baseMap.remove("story_chapter_viewing_time")
            }

            else -> {}
        }

        // Picks the extra fields for this event type; unlisted events add nothing. Values are
        // copied from the payload by key, and the calls to toString turn a missing key into the
        // text "null" rather than a JSON null.
        val finalMap: Map<String, Any?> = when (event) {
            JOINTrackingEvent.EVENT_STORY_CHAPTER_EXIT ->
                mapOf(
                    "story_chapter_exit_reason" to data["story_chapter_exit_reason"]
                )

            // Only the exit reason goes in; the story fields come from baseMap, which is merged in
            // afterwards.
            JOINTrackingEvent.EVENT_STORY_EXIT ->
                mapOf(
                    "story_exit_reason" to data["story_exit_reason"].toString()
                )

            JOINTrackingEvent.EVENT_STORY_UNPAUSE ->
                mapOf(
                    "story_pause_duration" to data["story_pause_duration"]
                )

            JOINTrackingEvent.EVENT_STORY_ERROR ->
                mapOf(
                    "story_error_message" to data["story_error_message"].toString(),
                    "story_error_code" to data["story_error_code"].toString()
                )

            // The four interaction cases share their first nine keys. EXIT, ENGAGE and COMPLETED
            // each add their own timing or engagement flags, and ERROR adds error fields and
            // passes interaction_engage_type through without toString.
            JOINTrackingEvent.EVENT_INTERACTION_VIEW ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "interaction_has_been_blocking" to data["interaction_has_been_blocking"],
                    "interaction_is_already_completed" to data["interaction_is_already_completed"],
                    "interaction_engage_type" to data["interaction_engage_type"].toString(),
                    "interaction_engage_value_1" to data["interaction_engage_value_1"].toString(),
                    "interaction_engage_value_2" to data["interaction_engage_value_2"].toString(),
                    "interaction_engage_url" to data["interaction_engage_url"].toString(),
                    "interaction_engage_label" to data["interaction_engage_label"].toString()
                )

            JOINTrackingEvent.EVENT_INTERACTION_EXIT ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "interaction_has_been_blocking" to data["interaction_has_been_blocking"],
                    "interaction_is_already_completed" to data["interaction_is_already_completed"],
                    "interaction_engage_type" to data["interaction_engage_type"].toString(),
                    "interaction_engage_value_1" to data["interaction_engage_value_1"].toString(),
                    "interaction_engage_value_2" to data["interaction_engage_value_2"].toString(),
                    "interaction_engage_url" to data["interaction_engage_url"].toString(),
                    "interaction_engage_label" to data["interaction_engage_label"].toString(),
                    "interaction_engaging_time" to data["interaction_engaging_time"],
                    "interaction_viewing_time" to data["interaction_viewing_time"],
                    "interaction_exit_state" to data["interaction_exit_state"].toString()
                )

            JOINTrackingEvent.EVENT_INTERACTION_ENGAGE ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "interaction_has_been_blocking" to data["interaction_has_been_blocking"],
                    "interaction_is_already_completed" to data["interaction_is_already_completed"],
                    "interaction_engage_type" to data["interaction_engage_type"].toString(),
                    "interaction_engage_value_1" to data["interaction_engage_value_1"].toString(),
                    "interaction_engage_value_2" to data["interaction_engage_value_2"].toString(),
                    "interaction_engage_url" to data["interaction_engage_url"].toString(),
                    "interaction_engage_label" to data["interaction_engage_label"].toString(),
                    "interaction_is_first_engage" to data["interaction_is_first_engage"],
                    "interaction_is_story_first_engage" to data["interaction_is_story_first_engage"],
                    "interaction_is_completion_engage" to data["interaction_is_completion_engage"]
                )

            JOINTrackingEvent.EVENT_INTERACTION_COMPLETED ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "interaction_has_been_blocking" to data["interaction_has_been_blocking"],
                    "interaction_is_already_completed" to data["interaction_is_already_completed"],
                    "interaction_engage_type" to data["interaction_engage_type"].toString(),
                    "interaction_engage_value_1" to data["interaction_engage_value_1"].toString(),
                    "interaction_engage_value_2" to data["interaction_engage_value_2"].toString(),
                    "interaction_engage_url" to data["interaction_engage_url"].toString(),
                    "interaction_engage_label" to data["interaction_engage_label"].toString(),
                    "interaction_engaging_time" to data["interaction_engaging_time"],
                    "interaction_is_first_engage" to data["interaction_is_first_engage"],
                    "interaction_is_story_first_engage" to data["interaction_is_story_first_engage"]
                )

            JOINTrackingEvent.EVENT_INTERACTION_ERROR ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "interaction_has_been_blocking" to data["interaction_has_been_blocking"],
                    "interaction_is_already_completed" to data["interaction_is_already_completed"],
                    "interaction_engage_type" to data["interaction_engage_type"],
                    "interaction_engage_value_1" to data["interaction_engage_value_1"].toString(),
                    "interaction_engage_value_2" to data["interaction_engage_value_2"].toString(),
                    "interaction_engage_url" to data["interaction_engage_url"].toString(),
                    "interaction_engage_label" to data["interaction_engage_label"].toString(),
                    "interaction_error_code" to data["interaction_error_code"].toString(),
                    "interaction_error_message" to data["interaction_error_message"].toString()
                )

            // The displayed duration uses the same rule as the viewing times: a 0 start gives 0,
            // otherwise the time elapsed until now. With no widgetPayload every widget field here
            // is null, and only the close reason comes from data.
            JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE -> {
                val durationDisplayed =
                    widgetPayload?.let {
                        if (it.widgetDurationDisplayed == 0L) 0L
                        else System.currentTimeMillis() - it.widgetDurationDisplayed
                    }
                // These keys also appear in the widget section of contentEvent below. Because
                // baseMap is merged after that section, the values set here take effect for this
                // event.
                mapOf(
                    "widget_is_scrollable" to widgetPayload?.widgetIsScrollable,
                    "widget_element_height" to widgetPayload?.widgetElementHeight,
                    "widget_duration_displayed" to durationDisplayed,
                    "widget_data_loading_time" to widgetPayload?.widgetDataLoadingTime,
                    "widget_data_loaded_source" to widgetPayload?.widgetDataLoadedSource?.source,
                    "widget_click_count" to widgetPayload?.widgetClickCount,
                    "widget_player_close_reason" to data["widget_player_close_reason"]
                )
            }

            JOINTrackingEvent.EVENT_PRODUCT_LOADED,
            JOINTrackingEvent.EVENT_PRODUCT_VIEW,
            JOINTrackingEvent.EVENT_PRODUCT_DETAILS_VIEW ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "product_id" to data["product_id"],
                    "product_price" to data["product_price"],
                    "product_base_price" to data["product_base_price"],
                    "product_final_price" to data["product_final_price"],
                    "currency" to data["currency"]
                )

            JOINTrackingEvent.EVENT_PRODUCT_ENGAGE ->
                mapOf(
                    "interaction_id" to data["interaction_id"].toString(),
                    "interaction_type" to data["interaction_type"].toString(),
                    "product_id" to data["product_id"],
                    "product_variant" to data["product_variant"],
                    "product_engage_type" to data["product_engage_type"],
                    "product_engage_url" to data["product_engage_url"],
                    "product_engage_label" to data["product_engage_label"],
                    "product_is_first_engage" to data["product_is_first_engage"],
                    "product_is_completion_engage" to data["product_is_completion_engage"],
                    "product_price" to data["product_price"],
                    "product_base_price" to data["product_base_price"],
                    "product_final_price" to data["product_final_price"],
                    "currency" to data["currency"],
                    "product_quantity" to data["product_quantity"]
                )

            JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_CART,
            JOINTrackingEvent.EVENT_PRODUCT_REMOVE_FROM_CART ->
                mapOf(
                    "product_id" to data["product_id"],
                    "product_variant" to data["product_variant"],
                    "product_price" to data["product_price"],
                    "product_base_price" to data["product_base_price"],
                    "product_final_price" to data["product_final_price"],
                    "currency" to data["currency"],
                    "product_quantity" to data["product_quantity"]
                )

            JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_FAVORITE ->
                mapOf(
                    "product_id" to data["product_id"],
                    "product_variant" to data["product_variant"],
                    "product_price" to data["product_price"],
                    "product_base_price" to data["product_base_price"],
                    "product_final_price" to data["product_final_price"],
                    "currency" to data["currency"]
                )

            // The ?.toString() calls keep a missing error message or code as null, unlike the
            // plain toString calls in the interaction cases.
            JOINTrackingEvent.EVENT_PRODUCT_ERROR ->
                mapOf(
                    "product_id" to data["product_id"],
                    "product_error_message" to data["product_error_message"]?.toString(),
                    "product_error_code" to data["product_error_code"]?.toString()
                )

            JOINTrackingEvent.EVENT_CART_SELL,
            JOINTrackingEvent.EVENT_PRODUCT_SELL ->
                mapOf(
                    "transaction_id" to data["transaction_id"],
                    "total_base_amount" to data["total_base_amount"],
                    "total_final_amount" to data["total_final_amount"],
                    "product_count" to data["product_count"],
                    "product_ids" to data["product_ids"],
                    "currency" to data["currency"]
                )

            // All ten ad events share one builder, which selects its own additions by event type.
            JOINTrackingEvent.EVENT_AD_REQUEST_SENT,
            JOINTrackingEvent.EVENT_AD_FILLED,
            JOINTrackingEvent.EVENT_AD_LOADED,
            JOINTrackingEvent.EVENT_AD_INSERTED,
            JOINTrackingEvent.EVENT_AD_VIEW,
            JOINTrackingEvent.EVENT_AD_ENGAGE,
            JOINTrackingEvent.EVENT_AD_EXIT,
            JOINTrackingEvent.EVENT_AD_PAUSE,
            JOINTrackingEvent.EVENT_AD_UNPAUSE,
            JOINTrackingEvent.EVENT_AD_ERROR -> buildAdParams(event, data)

            else -> emptyMap()
        }

        // Copies the event-specific fields into the common story map; a key present in both takes
        // the value from finalMap.
        baseMap.putAll(finalMap)

        // The stored widget record supplies id, alias, audience slots and version. The payload
        // supplies the other widget fields.
        val widget = local.getWidget(widgetPayload?.widgetId ?: "")
        // The payload version wins only when it is non-empty; otherwise the stored record's
        // version is used, and the empty string is the last resort.
        val widgetVersion = widgetPayload?.widgetVersion?.takeIf { it.isNotEmpty() } ?: widget?.widgetVersion ?: ""
        val global = globalEventInfo()
        val appLocation = buildLocationMap(widgetPayload?.widgetPageName)

        // With Map plus, later maps win on duplicate keys: widget fields first, then baseMap, then
        // global context, then location. For example, the widget_click_count set by
        // EVENT_WIDGET_PLAYER_CLOSE replaces the one listed here.
        val contentEvent = mutableMapOf(
            "event_type" to event.value,
            "event_category" to event.toCategory(),

            "widget_id" to (widget?.id ?: widgetPayload?.widgetId),
            "widget_alias" to (widget?.alias ?: widgetPayload?.widgetAlias),
            "widget_audience_slots_matched" to widget?.slotsMatched,
            "widget_type" to widgetPayload?.widgetType,
            "widget_player_type" to widgetPayload?.widgetPlayerType,
            "widget_shape" to widgetPayload?.widgetShape,
            "widget_layout" to widgetPayload?.widgetLayout,
            "widget_integration_type" to "sdk",
            "widget_story_count" to widgetPayload?.widgetStoryCount,
            "widget_click_count" to widgetPayload?.widgetClickCount,
            "widget_version" to widgetVersion,
            "widget_product_id" to widgetPayload?.widgetProductId,
            "widget_is_scrollable" to widgetPayload?.widgetIsScrollable,
            "widget_video_cover_count" to widgetPayload?.widgetVideoCoverCount,
            "widget_static_cover_count" to widgetPayload?.widgetStaticCoverCount,
            "widget_element_height" to widgetPayload?.widgetElementHeight
        ) + baseMap + global + appLocation

        // track may drop the event when the SDK is not initialised, but completion still receives
        // the map in that case.
        track(contentEvent.toJsonMap())
        completion(contentEvent)
    }

    /**
     * Builds a widget event from the payload and the stored widget record, merging common,
     * type-specific, global and location fields. The result is queued through track, and the map
     * is passed to completion.
     */
    suspend fun sendWidgetEvent(
        event: JOINTrackingEvent,
        widgetEventPayload: WidgetAnalyticsPayload,
        storyId: String? = null,
        completion: (Map<String, Any?>) -> Unit = { _ -> }
    ) {
        val widget = local.getWidget(widgetEventPayload.widgetId)
        val widgetVersion = widgetEventPayload.widgetVersion?.takeIf { it.isNotEmpty() } ?: widget?.widgetVersion ?: ""

        // These fields are sent for every widget event, including EVENT_WIDGET_INITIALIZED.
        val baseMap =
            mapOf(
                "event_type" to event.value,
                "event_category" to event.toCategory(),
                "widget_alias" to (widget?.alias ?: widgetEventPayload.widgetAlias),
                "widget_integration_type" to "sdk",
                "widget_product_id" to widgetEventPayload.widgetProductId
            )

        // For EVENT_WIDGET_INITIALIZED this map is empty, so widget_id, type, shape, version and
        // the loading fields are left out of that event.
        val additionalMap =
            if (event == JOINTrackingEvent.EVENT_WIDGET_INITIALIZED)
                emptyMap()
            else {
                // widget_id goes through a string template, so a missing stored widget produces
                // the text "null". Shape and layout are also turned into strings here.
                mapOf(
                    "widget_id" to "${widget?.id}",
                    "widget_type" to widgetEventPayload.widgetType,
                    "widget_player_type" to widgetEventPayload.widgetPlayerType,
                    "widget_shape" to widgetEventPayload.widgetShape.toString(),
                    "widget_layout" to widgetEventPayload.widgetLayout.toString(),
                    "widget_story_count" to widgetEventPayload.widgetStoryCount,
                    "widget_version" to widgetVersion,
                    "widget_product_id" to widgetEventPayload.widgetProductId,
                    "widget_audience_slots_matched" to widget?.slotsMatched,
                    "widget_data_loading_time" to widgetEventPayload.widgetDataLoadingTime,
                    "widget_data_loaded_source" to widgetEventPayload.widgetDataLoadedSource.source,
                    "widget_video_cover_count" to widgetEventPayload.widgetVideoCoverCount,
                    "widget_static_cover_count" to widgetEventPayload.widgetStaticCoverCount
                )
            }

        // widgetDurationDisplayed is taken as an epoch-millisecond start time, with 0 meaning not
        // yet shown. For example, a start of 2_000 with now at 9_500 gives 7_500.
        val durationDisplayed =
            if (widgetEventPayload.widgetDurationDisplayed == 0L)
                0L
            else
                System.currentTimeMillis() - widgetEventPayload.widgetDurationDisplayed

        // Each case adds its own key or keys, and most then add the shared set from
        // specificMapForCommonWidgetEvent. Events not listed add nothing.
        val specificMap =
            when (event) {
                JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE -> {
                    mapOf("widget_player_close_reason" to widgetEventPayload.widgetPlayerCloseReason) +
                            specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
                }

                JOINTrackingEvent.EVENT_WIDGET_DISPLAYED -> {
                    mapOf(
                        "widget_is_scrollable" to widgetEventPayload.widgetIsScrollable,
                        "widget_element_height" to widgetEventPayload.widgetElementHeight
                    )
                }

                JOINTrackingEvent.EVENT_WIDGET_THUMBNAIL_READY,
                JOINTrackingEvent.EVENT_WIDGET_VIEW_50,
                JOINTrackingEvent.EVENT_WIDGET_VIEW_75,
                JOINTrackingEvent.EVENT_WIDGET_VIEW_100 -> {
                    mapOf(
                        "widget_is_scrollable" to widgetEventPayload.widgetIsScrollable,
                        "widget_element_height" to widgetEventPayload.widgetElementHeight,
                        "widget_duration_displayed" to durationDisplayed
                    )
                }

                JOINTrackingEvent.EVENT_WIDGET_VIEW_100_EXTENDED -> {
                    // The threshold is always reported as 0.
                    mapOf("widget_visible_duration_threshold" to 0) +
                            specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
                }

                // A click also carries the clicked story's details, looked up by storyId.
                JOINTrackingEvent.EVENT_WIDGET_CLICK -> {
                    mapOf("widget_click_count" to widgetEventPayload.widgetClickCount) +
                            createClickSpecificMap(storyId, widgetEventPayload, durationDisplayed)
                }

                JOINTrackingEvent.EVENT_WIDGET_CLOSE -> {
                    mapOf("widget_close_reason" to widgetEventPayload.widgetCloseReason) +
                            specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
                }

                JOINTrackingEvent.EVENT_WIDGET_SCROLLED -> {
                    mapOf("widget_scroll_type" to "natural") +
                            specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
                }

                JOINTrackingEvent.EVENT_WIDGET_ERROR -> {
                    mapOf(
                        "widget_click_count" to widgetEventPayload.widgetClickCount,
                        "widget_error_message" to widgetEventPayload.widgetErrorMessage.toString(),
                        "widget_error_code" to widgetEventPayload.widgetErrorCode.toString()
                    ) + specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
                }

                else -> emptyMap()
            }

        val global = globalEventInfo()
        val appLocation = buildLocationMap(widgetEventPayload.widgetPageName)

        // Later maps win on duplicate keys. specificMap is merged after additionalMap, so for
        // example its widget_player_type replaces the one from additionalMap for events that
        // include the common set.
        val contentEvent =
            baseMap +
                    additionalMap +
                    global +
                    specificMap +
                    appLocation

        // As in sendStoryEvent, completion is called whether or not track keeps the event.
        track(contentEvent.toJsonMap())
        completion(contentEvent)
    }

    /**
     * Shared by the close, extended-view, click, close, scroll and error widget events, so that
     * all of them report the same four fields.
     */
    private fun specificMapForCommonWidgetEvent(
        durationDisplayed: Long,
        widgetEventPayload: WidgetAnalyticsPayload
    ): Map<String, Any?> =
        mapOf(
            "widget_is_scrollable" to widgetEventPayload.widgetIsScrollable,
            "widget_player_type" to widgetEventPayload.widgetPlayerType,
            "widget_element_height" to widgetEventPayload.widgetElementHeight,
            "widget_duration_displayed" to durationDisplayed
        )

    /**
     * Looks up the story only when storyId is non-null. The text fields use toString on a possibly
     * null value, so with no story they read "null", while numeric and boolean fields stay null.
     */
    private suspend fun createClickSpecificMap(
        storyId: String?,
        widgetEventPayload: WidgetAnalyticsPayload,
        durationDisplayed: Long
    ): Map<String, Any?> {
        val story = storyId?.let { local.getStory(it) }

        return mapOf(
            "story_id" to story?.analyticsId.toString(),
            "story_title" to story?.title.toString(),
            "story_label" to story?.label.toString(),
            "story_last_published_date" to story?.lastPublishDate?.div(1000),
            "story_has_subtitles" to story?.hasSubtitles,
            "story_has_interactions" to story?.interactions?.isNotEmpty(),
            "story_has_sound" to story?.hasSound,
            "story_chapter_count" to story?.chapters?.size,
            "story_interaction_count" to story?.interactions?.size,
            "story_duration" to
                    story?.chapters
                        ?.lastOrNull()
                        ?.let { (it.second * 1000).toInt() },
            "story_version" to story?.storyVersion.toString()
        ) + specificMapForCommonWidgetEvent(durationDisplayed, widgetEventPayload)
    }

    /**
     * Builds a page event with global context and the default location. Page events never carry a
     * page name, so the location is always the default.
     */
    suspend fun sendPageEvent(
        event: JOINTrackingEvent,
        pageViewingTime: Long? = 0,
        payload: Map<String, Any?> = emptyMap()
    ) {
        val contentEvent =
            mutableMapOf<String, Any?>(
                "event_type" to event.value,
                "event_category" to event.toCategory(),
            )

        when (event) {
            // pageViewingTime defaults to 0 and is used only for EVENT_PAGE_EXIT; the other event
            // types ignore it.
            JOINTrackingEvent.EVENT_PAGE_EXIT ->
                contentEvent["page_viewing_time"] = pageViewingTime

            // Copies the six check fields by key. Absent keys become null entries rather than
            // being left out.
            JOINTrackingEvent.EVENT_PAGE_CHECK ->
                contentEvent.putAll(
                    mapOf(
                        "page_check_name" to payload["page_check_name"],
                        "page_check_value_boolean" to payload["page_check_value_boolean"],
                        "page_check_value_string" to payload["page_check_value_string"],
                        "page_check_value_number" to payload["page_check_value_number"],
                        "page_check_value_object" to payload["page_check_value_object"],
                        "page_check_value_array" to payload["page_check_value_array"]
                    )
                )

            JOINTrackingEvent.EVENT_PAGE_ENGAGE ->
                contentEvent.putAll(
                    mapOf(
                        "page_engage_type" to payload["page_engage_type"],
                        "page_engage_value_1" to payload["page_engage_value_1"],
                        "page_engage_value_2" to payload["page_engage_value_2"]
                    )
                )

            else -> Unit
        }

        // plusAssign on the mutable map adds the global and location keys after the event-specific
        // ones.
        val global = globalEventInfo()
        contentEvent += global + buildLocationMap(null)
        track(contentEvent.toJsonMap())
    }

    /**
     * Reports a timing metric. event_type is always EVENT_WATCH_METRIC, and the metricType
     * argument becomes metric_name with the value in milliseconds. Story and widget fields are
     * added only when their payloads are non-null.
     */
    suspend fun sendMetrics(
        metricType: JOINTrackingEvent,
        value: Long,
        storyEventPayload: StoryEventPayload?,
        widgetPayload: WidgetAnalyticsPayload?
    ) {
        val contentEvent = mutableMapOf<String, Any?>(
            "event_type" to JOINTrackingEvent.EVENT_WATCH_METRIC.value,
            "event_category" to JOINTrackingEvent.EVENT_WATCH_METRIC.toCategory(),
            "metric_name" to metricType.value,
            "metric_unit" to "ms",
            "metric_number_value_0" to value
        )

        // The story fields are added before the widget fields and global context, and none of
        // their keys overlap, so the order changes no values.
        storyEventPayload?.let {
            addStoryMetrics(it, contentEvent)
        }

        widgetPayload?.let{
            addWidgetMetrics(it, contentEvent)
        }
        val global = globalEventInfo()
        // Without a widget payload the page name is null, so the default location is used.
        val appLocation = buildLocationMap(widgetPayload?.widgetPageName)

        contentEvent += global + appLocation
        track(contentEvent.toJsonMap())
    }

    /**
     * Adds story fields to the metric map by mutating contentEvent. Unlike sendStoryEvent, it has
     * no fallback to payload data, so a story missing locally gives null numbers and the text
     * "null" for the string fields.
     */
    private suspend fun addStoryMetrics(
        storyEventPayload: StoryEventPayload,
        contentEvent: MutableMap<String, Any?>
    ) {
        val story = local.getStory(storyEventPayload.id)
        val storyDuration =
            story?.chapters?.lastOrNull()?.let {
                (it.second * 1000).toInt()
            }
        // A null currentChapter counts as index 0; an index out of range gives null.
        val chapterDuration =
            story?.chapters?.getOrNull(storyEventPayload.currentChapter ?: 0)?.let {
                (it.second * 1000).toInt()
            }
        // Only exactly 0 counts as not started here, whereas sendStoryEvent checks for values
        // greater than 0.
        val storyViewingTime =
            if (storyEventPayload.startViewingTime == 0L)
                0L
            else
                System.currentTimeMillis() - storyEventPayload.startViewingTime

        val chapterViewingTime =
            if (storyEventPayload.startChapterViewingTime == 0L)
                0L
            else
                System.currentTimeMillis() - storyEventPayload.startChapterViewingTime

        val addedMap =
            mapOf(
                "story_id" to story?.analyticsId.toString(),
                "story_title" to story?.title.toString(),
                "story_label" to story?.label.toString(),
                "story_last_published_date" to story?.lastPublishDate?.div(1000),
                "story_has_subtitles" to story?.hasSubtitles,
                "story_has_interactions" to story?.interactions?.isNotEmpty(),
                "story_has_sound" to story?.hasSound,
                "story_chapter_count" to story?.chapters?.size,
                "story_interaction_count" to story?.interactions?.size,
                "story_duration" to storyDuration,
                "story_chapter_index" to storyEventPayload.currentChapter,
                "story_chapter_duration" to chapterDuration,
                "story_viewing_time" to storyViewingTime,
                "story_chapter_viewing_time" to chapterViewingTime,
                "story_completion" to storyEventPayload.progressStory,
                "story_chapter_completion" to storyEventPayload.progressChapter,
                "story_is_active" to true,
                "story_chapter_is_active" to true,
                "story_version" to story?.storyVersion.toString()
            )
        contentEvent += addedMap
    }

    /**
     * Adds widget fields to the metric map by mutating contentEvent. The stored record supplies
     * id, alias, slots and a fallback version; the payload supplies the rest.
     */
    private suspend fun addWidgetMetrics(
        widgetPayload: WidgetAnalyticsPayload,
        contentEvent: MutableMap<String, Any?>
    ) {
        val widget = local.getWidget(widgetPayload.widgetId)
        val widgetVersion = widgetPayload.widgetVersion?.takeIf { it.isNotEmpty() } ?: widget?.widgetVersion ?: ""

        // Any start time greater than 0 gives the time elapsed until now; 0 or a negative value
        // gives 0.
        val durationDisplayed =
            if (widgetPayload.widgetDurationDisplayed > 0L)
                System.currentTimeMillis() - widgetPayload.widgetDurationDisplayed
            else
                0L

        val addedMap =
            mapOf(
                "widget_id" to widget?.id.toString(),
                "widget_alias" to widget?.alias.toString(),
                "widget_version" to widgetVersion,
                "widget_integration_type" to "sdk",
                "widget_type" to widgetPayload.widgetType,
                "widget_player_type" to widgetPayload.widgetPlayerType,
                "widget_shape" to widgetPayload.widgetShape.toString(),
                "widget_layout" to widgetPayload.widgetLayout.toString(),
                "widget_story_count" to widgetPayload.widgetStoryCount,
                "widget_click_count" to widgetPayload.widgetClickCount,
                "widget_product_id" to widgetPayload.widgetProductId,
                "widget_is_scrollable" to widgetPayload.widgetIsScrollable,
                "widget_element_height" to widgetPayload.widgetElementHeight,
                "widget_data_loading_time" to widgetPayload.widgetDataLoadingTime,
                "widget_data_loaded_source" to widgetPayload.widgetDataLoadedSource.source,
                "widget_video_cover_count" to widgetPayload.widgetVideoCoverCount,
                "widget_static_cover_count" to widgetPayload.widgetStaticCoverCount,
                "widget_audience_slots_matched" to
                    Json.encodeToJsonElement(widget?.slotsMatched),
                "widget_duration_displayed" to durationDisplayed,
            )

        contentEvent += addedMap
    }

    /**
     * Collects device, app, user and locale context that is merged into every buffered event. It
     * is recomputed on each call, so orientation, consent and segmentation key reflect the state
     * at the moment the event is built.
     */
    private suspend fun globalEventInfo(): Map<String, Any?> {
        // The offset is in milliseconds and divided by -60000, so a zone two hours ahead of UTC
        // gives 7_200_000 / -60000 = -120, and zones behind UTC give positive values.
        val offsetMinutes =
            TimeZone.getDefault().getOffset(Date().time) / -60000

        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // For example, 1080 by 2400 pixels gives 0.45. The ratio flips with orientation because
        // displayMetrics reports the current width and height.
        val screenRatio = width.toFloat() / height.toFloat()

        val orientation =
            when (resources.configuration.orientation) {
                // Any configuration value other than portrait or landscape is reported as
                // undefined.
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "undefined"
            }

        // The host framework is detected by probing for its classes.
        val isReactNative =
            try {
                // A lookup that throws means the class is absent, and the framework is treated as
                // not present.
                Class.forName("com.facebook.react.ReactApplication")
                true
            } catch (e: Throwable) {
                false
            }

        val isFlutter =
            try {
                // Two class names are tried in turn; finding either one marks the host as Flutter.
                Class.forName("io.flutter.embedding.engine.FlutterEngine")
                true
            } catch (e: Throwable) {
                try {
                    Class.forName("io.flutter.view.FlutterView")
                    true
                } catch (e: Throwable) {
                    false
                }
            }

        // React Native is checked first, so if both frameworks' classes are found the label is
        // react-native.
        val frameworkLabel =
            when {
                isReactNative -> "react-native"
                isFlutter -> "flutter"
                else -> "native-android"
            }

        val trackingUserId = local.getTrackingUserId()
        val consentStatus = local.getConsentUserStatus()
        // When no segmentation key is stored, the default locale's language code is used.
        val segmentationKey = getSegmentationKey() ?: Locale.getDefault().language
        // Each device field tries the second source only when the first is null, and then replaces
        // a blank result with a fixed default.
        val deviceVendor = (Build.MANUFACTURER ?: Build.BRAND ?: "android")
            .takeIf { it.isNotBlank() } ?: "android"
        val deviceModel = (Build.MODEL ?: Build.DEVICE ?: deviceConfig.deviceType)
            .takeIf { it.isNotBlank() } ?: deviceConfig.deviceType
        val osName = "android"
        // A null or blank release string falls back to the API level number as text.
        val osVersion = (Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            .takeIf { it.isNotBlank() } ?: Build.VERSION.SDK_INT.toString()

        // event_date_creation is seconds with a fractional part, e.g. 1_234_567 ms becomes
        // 1234.567. A null battery level is sent as -1.
        return mapOf(
            "event_version" to "2",
            "event_date_creation" to System.currentTimeMillis() / 1000.0,
            "event_date_timezone" to offsetMinutes,
            "event_owner" to local.teamId,
            "event_device_type" to deviceConfig.deviceType,
            "event_device_vendor" to deviceVendor,
            "event_device_model" to deviceModel,
            "event_device_os_name" to osName,
            "event_device_os_version" to osVersion,
            "event_device_screen_width" to width,
            "event_device_screen_height" to height,
            "event_device_screen_color" to deviceConfig.screenColor,
            "event_device_screen_ratio" to screenRatio,
            "event_device_pixel_ratio" to deviceConfig.pixelRatio,
            "event_device_network_type" to deviceConfig.network,
            "event_device_network_effective_type" to getNetworkEffectiveType(deviceConfig.network),
            "event_device_orientation" to orientation,
            "event_device_battery_level" to (deviceConfig.batteryLevel ?: -1),
            "event_integration_environment" to "app",
            "event_integration_app_id" to deviceConfig.applicationId,
            "event_integration_app_name" to deviceConfig.appName,
            "event_integration_app_source" to APP_SOURCE,
            "event_integration_app_language" to Locale.getDefault().language,
            "event_integration_app_language_locale" to Locale.getDefault().toString(),
            "event_integration_app_sdk_version" to "3.10.0",
            "event_integration_app_version" to ((deviceConfig.appVersion ?: "3.10.0").takeIf { it.isNotBlank() } ?: "3.10.0"),
            "event_integration_app_sdk_type" to frameworkLabel,
            "event_user_id" to trackingUserId,
            "event_user_consent" to consentStatus,
            "event_segmentation_key" to segmentationKey
        )
    }

    /**
     * The force flag is set first. A non-empty id then records opt-in, and a null or empty id
     * records opt-out, so clearing the id also withdraws consent.
     */
    suspend fun setTrackingUserId(userId: String?) {
        local.setTrackingUserId(userId)
        local.setForceConsentUserStatus(true)
        if (!userId.isNullOrEmpty()) {
            local.setConsentUserStatus("opt-in")
        } else {
            local.setConsentUserStatus("opt-out")
        }
    }

    suspend fun setSegmentationKey(value: String?) {
        local.setSegmentationKey(value)
    }

    /**
     * Read by globalEventInfo on every event, so a value from setSegmentationKey affects events
     * built after it returns.
     */
    private suspend fun getSegmentationKey(): String? {
        return local.getSegmentationKey()
    }

    /**
     * Builds a custom conversion event with a fresh random conversion_id. The UUID is not a
     * supported JSON type, so toJsonElement sends its string form.
     */
    suspend fun sendConversion(
        conversionName: String,
        conversionType: String
    ) {
        val contentEvent =
            mutableMapOf<String, Any?>(
                "event_type" to JOINTrackingEvent.EVENT_CUSTOM_CONVERSION.value,
                "event_category" to JOINTrackingEvent.EVENT_CUSTOM_CONVERSION.toCategory(),
                "conversion_id" to UUID.randomUUID(),
                "conversion_name" to conversionName,
                "conversion_type" to conversionType
            )
        val global = globalEventInfo()
        contentEvent += global + buildLocationMap(null)
        track(contentEvent.toJsonMap())
    }

    /**
     * With an application id of com.example and page home, the name is android_com.example_home
     * and the location is home. A null or blank page gives android_com.example and the default
     * location.
     */
    private fun buildLocationMap(
        pageName: String?
    ): Map<String, String> {
        val nameBase = "android_${deviceConfig.applicationId}"
        val location = pageName.takeIf { !it.isNullOrBlank() } ?: DEFAULT_APP_LOCATION
        val name = if (pageName.isNullOrBlank()) nameBase else "${nameBase}_$pageName"
        return mapOf(
            "event_integration_location_name" to name,
            "event_integration_app_location" to location
        )
    }

    /**
     * Copies fifteen shared ad keys from the payload and adds per-event keys. Absent keys become
     * null values rather than being left out.
     */
    private fun buildAdParams(
        event: JOINTrackingEvent,
        data: Map<String, Any?>
    ): Map<String, Any?> {
        val baseAdData = mapOf(
            "ad_config_id" to data["ad_config_id"],
            "ad_external_identifier_1" to data["ad_external_identifier_1"],
            "ad_external_identifier_2" to data["ad_external_identifier_2"],
            "ad_external_identifier_3" to data["ad_external_identifier_3"],
            "ad_server" to data["ad_server"],
            "ad_type" to data["ad_type"],
            "ad_algorithm" to data["ad_algorithm"],
            "ad_algorithm_config_1" to data["ad_algorithm_config_1"],
            "ad_algorithm_config_2" to data["ad_algorithm_config_2"],
            "ad_algorithm_config_3" to data["ad_algorithm_config_3"],
            "ad_format" to data["ad_format"],
            "ad_targeting" to data["ad_targeting"],
            "ad_authorized_controls" to data["ad_authorized_controls"],
            "ad_incremental_value" to data["ad_incremental_value"],
            "ad_is_first_view" to data["ad_is_first_view"]
        )

        // REQUEST_SENT, FILLED, LOADED and INSERTED take the else branch and send only the shared
        // keys.
        return when (event) {
            JOINTrackingEvent.EVENT_AD_VIEW ->
                baseAdData + mapOf(
                    "ad_viewing_time" to data["ad_viewing_time"],
                    "ad_completion" to data["ad_completion"]
                )
            JOINTrackingEvent.EVENT_AD_ENGAGE ->
                baseAdData + mapOf(
                    "ad_engage_type" to data["ad_engage_type"],
                    "ad_engage_value" to data["ad_engage_value"],
                    "ad_viewing_time" to data["ad_viewing_time"],
                    "ad_completion" to data["ad_completion"]
                )
            JOINTrackingEvent.EVENT_AD_EXIT ->
                baseAdData + mapOf(
                    "ad_exit_type" to data["ad_exit_type"],
                    "ad_viewing_time" to data["ad_viewing_time"],
                    "ad_completion" to data["ad_completion"]
                )
            JOINTrackingEvent.EVENT_AD_PAUSE ->
                baseAdData + mapOf(
                    "ad_viewing_time" to data["ad_viewing_time"],
                    "ad_completion" to data["ad_completion"]
                )
            JOINTrackingEvent.EVENT_AD_UNPAUSE ->
                baseAdData + mapOf(
                    "ad_viewing_time" to data["ad_viewing_time"],
                    "ad_completion" to data["ad_completion"],
                    "ad_pause_duration" to data["ad_pause_duration"]
                )
            // The ?.toString() calls keep missing error fields as null.
            JOINTrackingEvent.EVENT_AD_ERROR ->
                baseAdData + mapOf(
                    "ad_error_message" to data["ad_error_message"]?.toString(),
                    "ad_error_code" to data["ad_error_code"]?.toString()
                )
            else -> baseAdData
        }
    }

    /**
     * Turns each value into JSON and keeps the keys. A map nested to any depth is converted the
     * same way.
     */
    private fun Map<String, Any?>.toJsonMap(): JsonObject {
        return JsonObject(this.mapValues { (_, v) -> v.toJsonElement() })
    }

    /**
     * Recognised primitives map directly, and JsonElements pass through unchanged. Nested maps are
     * cast to String keys unchecked, and any other object falls back to its toString text as a
     * JSON string.
     */
    private fun Any?.toJsonElement(): JsonElement {
        return when (this) {
            null -> JsonNull
            is JsonElement -> this
            is Boolean -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is String -> JsonPrimitive(this)
            is Map<*, *> -> (this as Map<String, Any?>).toJsonMap()
            is List<*> -> JsonArray(this.map { it.toJsonItem() })
            else -> JsonPrimitive(this.toString())
        }
    }

    // List items: unsupported types become JsonNull.
    private fun Any?.toJsonItem(): JsonElement {
        // Unlike toJsonElement, there is no JsonElement, List or toString case, so such items
        // become JsonNull.
        return when (this) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is String -> JsonPrimitive(this)
            is Map<*, *> -> (this as Map<String, Any?>).toJsonMap()
            else -> JsonNull
        }
    }

    /**
     * Matching is exact: only Wi-Fi and unknown are passed through, and every other value,
     * including null, becomes cellular.
     */
    private fun getNetworkEffectiveType(networkType: String?): String {
        return when (networkType) {
            "Wi-Fi" -> "Wi-Fi"
            "unknown" -> "unknown"
            else -> "cellular"
        }
    }

    /**
     * Queues one event. Nothing is buffered until local.isSdkInitialized is true, so events sent
     * earlier are dropped.
     */
    private suspend fun track(event: JsonObject) {
        val initialized = local.isSdkInitialized

        if (!initialized) return

        val shouldFlush =
            mutex.withLock {
                buffer.add(event)
                buffer.size >= maxBatchSize
            }

        if (shouldFlush) flush()
    }

    /**
     * Sends everything queued so far as one batch. It can be called from outside as well as by
     * track and the timer loop.
     */
    suspend fun flush() {
        val batch =
            mutex.withLock {
                // withLock is inline, so this return leaves flush itself; an empty buffer makes no
                // remote call.
                if (buffer.isEmpty()) return
                // The snapshot is taken and the buffer cleared inside the lock, and the send
                // happens outside it. Events added by track while a send is in progress go into
                // the fresh buffer for the next batch.
                val copy = buffer.toList()
                buffer.clear()
                copy
            }

        remote.sendEvent(batch)
    }

    /**
     * Stops only the periodic loop. track still flushes whenever the buffer reaches the batch
     * size.
     */
    fun stopTimer() {
        flushJob.cancel()
    }

    /**
     * The old loop is cancelled first, so repeated calls never leave two loops running. As in
     * init, the first flush comes one interval after the call.
     */
    fun startTimer() {
        flushJob.cancel()
        flushJob =
            scope.launch {
                while (isActive) {
                    delay(flushInterval)
                    flush()
                }
            }
    }
}
