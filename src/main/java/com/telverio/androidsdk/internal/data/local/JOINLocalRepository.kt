/*
 * Stores SDK state in two places: widgets and stories go through StoriesDao, and flags,
 * timestamps, interaction answers, consent and the tracking id go into one Preferences DataStore.
 * Reads take the first snapshot of dataStore.data, look up one key and fall back to a default.
 * Writes go through edit. The team id and API key are kept only in memory, in a volatile field
 * that setRuntimeConfiguration replaces as a whole. getTrackingUserId depends on the consent
 * status and force-consent flag set earlier, and may create, keep or blank the stored id.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telverio.androidsdk.internal.data.local.dao.StoriesDao
import com.telverio.androidsdk.internal.data.model.InteractionState
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.WidgetEntity
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class JOINLocalRepository(
    private val dao: StoriesDao,
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * The key for the shared mute flag. getVideoMuted reads an unset key as false.
     */
    internal val JOIN_VIDEO_MUTED: Preferences.Key<Boolean> = booleanPreferencesKey("join_video_muted")

    suspend fun getWidget(widgetId: String): WidgetEntity? = dao.getWidget(widgetId)

    suspend fun getLatestWidgetByAlias(alias: String): WidgetEntity? = dao.getLatestWidgetByAlias(alias)

    suspend fun getStories(alias: String): List<StoryEntity> = dao.getStories(alias)

    suspend fun getStory(id: String): StoryEntity? = dao.getStory(id)

    /**
     * validateCurrent is passed to the DAO unchanged. The default does nothing.
     */
    suspend fun replaceStoriesForAlias(
        aliasWithParams: String,
        widget: WidgetEntity,
        stories: List<StoryEntity>,
        validateCurrent: () -> Unit = {},
    ) {
        dao.replaceStoriesForAlias(aliasWithParams, widget, stories, validateCurrent)
    }

    suspend fun deleteStories() {
        dao.deleteStories()
    }

    suspend fun clearStoriesForAlias(
        aliasWithParams: String,
        validateCurrent: () -> Unit = {},
    ) {
        dao.clearStoriesForAlias(aliasWithParams, validateCurrent)
    }

    suspend fun setVideoMuted(muted: Boolean) {
        dataStore.edit { preferences -> preferences[JOIN_VIDEO_MUTED] = muted }
    }

    suspend fun getVideoMuted(): Boolean =
        dataStore.data.map { preferences -> preferences[JOIN_VIDEO_MUTED] ?: false }.first()

    /**
     * The muted setting now and at every change, so pages bound before a mute follow it.
     */
    val videoMuted: Flow<Boolean> get() = VideoMutedMapFlow(dataStore.data, this)

    /**
     * True only when the DAO count is exactly zero.
     */
    suspend fun isEmpty(): Boolean = dao.count() == 0

    suspend fun saveContentViewed(tag: String) {
        dataStore.edit { preferences -> preferences[contentViewedKey(tag)] = true }
    }

    suspend fun isContentViewed(tag: String): Boolean =
        dataStore.data.map { preferences -> preferences[contentViewedKey(tag)] ?: false }.first()

    /**
     * Appending the tag to a fixed prefix gives each tag its own boolean entry in the shared
     * store.
     */
    internal fun contentViewedKey(tag: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("join_content_viewed_$tag")

    /**
     * An empty input returns without touching the store. Otherwise a single snapshot is read, so
     * every tag is checked against the same state. Only tags stored as true are kept. The linked
     * set keeps input order and drops repeats: tags a, b, a with only a viewed give the set {a}.
     */
    suspend fun getViewedContentTags(tags: Collection<String>): Set<String> {
        if (tags.isEmpty()) return emptySet()
        val prefs = dataStore.data.first()
        return tags.filterTo(linkedSetOf()) { tag -> prefs[contentViewedKey(tag)] == true }
    }

    /**
     * Returns 0L when the key was never set or was removed by clearStoriesUpdatedAt.
     */
    suspend fun storiesUpdatedAt(requestKey: String): Long =
        dataStore.data.first()[storiesUpdatedAtKey(requestKey)] ?: 0L

    suspend fun setStoriesUpdatedAt(requestKey: String, updatedAtMs: Long) {
        dataStore.edit { prefs ->
            prefs[storiesUpdatedAtKey(requestKey)] = updatedAtMs
        }
    }

    /**
     * After removal, storiesUpdatedAt reads 0L again for this request key.
     */
    suspend fun clearStoriesUpdatedAt(requestKey: String) {
        dataStore.edit { prefs ->
            prefs.remove(storiesUpdatedAtKey(requestKey))
        }
    }

    private fun storiesUpdatedAtKey(requestKey: String): Preferences.Key<Long> =
        longPreferencesKey("join_stories_updated_at_$requestKey")

    /**
     * Written only by setRuntimeConfiguration and read by the getters below. Volatile makes a new
     * state visible to other threads without a lock.
     */
    @Volatile
    private var runtimeConfigurationState: RuntimeConfigurationState = RuntimeConfigurationState.Uninitialized

    fun setRuntimeConfiguration(
        teamId: String,
        apiKey: String?,
    ): Boolean {
        val nextState =
            RuntimeConfigurationState.Initialized(
                teamId = teamId,
                apiKey = apiKey,
            )
        // The result reports whether the new state differs from the old one by equals. The new
        // state is stored either way.
        val stateChanged = runtimeConfigurationState != nextState
        runtimeConfigurationState = nextState
        return stateChanged
    }

    /**
     * Before configuration this is an empty string, while apiKey is null.
     */
    val teamId: String
        get() = (runtimeConfigurationState as? RuntimeConfigurationState.Initialized)?.teamId.orEmpty()

    val apiKey: String?
        get() = (runtimeConfigurationState as? RuntimeConfigurationState.Initialized)?.apiKey

    /**
     * Reads the state once and copies both values from it. Null until setRuntimeConfiguration has
     * run.
     */
    val runtimeConfiguration: RuntimeConfiguration?
        get() =
            (runtimeConfigurationState as? RuntimeConfigurationState.Initialized)?.let { state ->
                RuntimeConfiguration(
                    teamId = state.teamId,
                    apiKey = state.apiKey,
                )
            }

    val isSdkInitialized: Boolean
        get() = runtimeConfigurationState is RuntimeConfigurationState.Initialized

    /**
     * The flag set by interactionAnswered. An id never answered reads as false.
     */
    suspend fun isAnsweredInteraction(id: String): Boolean {
        return dataStore.data.map { preferences ->
            preferences[booleanPreferencesKey("join_interaction_answered_$id")] ?: false
        }.first()
    }

    suspend fun interactionAnswered(interactionId: String) {
        dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("join_interaction_answered_$interactionId")] = true
        }
    }

    /**
     * The response id, its index and the answered flag each use a separate key. Storing one does
     * not set the others.
     */
    suspend fun storeResponse(
        interactionId: String,
        responseId: String,
    ) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("join_interaction_response_$interactionId")] = responseId
        }
    }

    /**
     * Null when storeResponse was never called for this id.
     */
    suspend fun getMyAnswer(interactionId: String): String? {
        return dataStore.data.map { preferences ->
            preferences[stringPreferencesKey("join_interaction_response_$interactionId")]
        }.first()
    }

    suspend fun storeIndexResponse(
        interactionId: String,
        index: Int,
    ) {
        dataStore.edit { it[intPreferencesKey("join_interaction_response_index_$interactionId")] = index }
    }

    suspend fun getMyAnswerIndex(interactionId: String): Int? {
        return dataStore.data.map { preferences ->
            preferences[intPreferencesKey("join_interaction_response_index_$interactionId")]
        }.first()
    }

    /**
     * Never-set, corrupt or unreadable data all give 0L. A CancellationException is rethrown so
     * that coroutine cancellation still propagates.
     */
    suspend fun lastUpdateDateTime(): Long {
        return try {
            dataStore.data.map { preferences ->
                preferences[longPreferencesKey("join_last_update_date_time")] ?: 0L
            }.first()
        } catch (e: CancellationException) {
            throw e
        } catch (e: CorruptionException) {
            0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds, which is read back by
     * lastUpdateDateTime.
     */
    suspend fun setLastUpdateDateTime() {
        dataStore.edit { preferences ->
            preferences[longPreferencesKey("join_last_update_date_time")] = System.currentTimeMillis()
        }
    }

    suspend fun saveInteractionState(
        id: String,
        state: InteractionState,
    ) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("join_interaction_state_$id")] = state.name
        }
    }

    /**
     * The value is the enum name saved by saveInteractionState. If a stored name matches no
     * constant, valueOf throws IllegalArgumentException.
     */
    suspend fun getInteractionState(interactionId: String): InteractionState? =
        dataStore.data.map { preferences ->
            preferences[stringPreferencesKey("join_interaction_state_$interactionId")]?.let { name ->
                InteractionState.valueOf(name)
            }
        }.first()

    /**
     * Passing null removes the key, so later reads return null instead of an old id.
     */
    suspend fun setTrackingUserId(userId: String?) {
        dataStore.edit { preferences ->
            val key = stringPreferencesKey("join_tracking_user_id")
            if (userId != null) {
                preferences[key] = userId
            } else {
                preferences.remove(key)
            }
        }
    }

    @Suppress("NestedBlockDepth")
    suspend fun getTrackingUserId(): String? {
        // Consent and force-consent are read before the id, each from its own snapshot.
        val consentStatus = getConsentUserStatus()
        val forceConsent = getForceConsentUserStatus()
        var trackingUserId =
            dataStore.data.map { preferences -> preferences[stringPreferencesKey("join_tracking_user_id")] }.first()
        val creationDateKey = longPreferencesKey("join_tracking_user_id_creation_date")
        val date = dataStore.data.map { preferences -> preferences[creationDateKey] }.first() ?: 0L

        // A tracking id expires 13 months after it was created
        var expired = false
        // A creation date of 0L means none is stored, and such an id never expires by age.
        if (date != 0L) {
            // Calendar.add clamps the day of month. An id created on the 31st therefore expires on
            // the last day of a shorter target month.
            val creation =
                Calendar.getInstance().apply {
                    timeInMillis = date
                    add(Calendar.MONTH, 13)
                }
            if (System.currentTimeMillis() >= creation.timeInMillis) {
                expired = true
            }
        }

        // A new id is made only when force consent is set. Without it, a missing or expired id is
        // returned as it is, whether null, empty or the old value. The creation date is written in
        // a second edit after the id.
        if (trackingUserId.isNullOrEmpty() || expired) {
            if (forceConsent) {
                trackingUserId = UUID.randomUUID().toString()
                setTrackingUserId(trackingUserId)
                dataStore.edit { preferences ->
                    preferences[creationDateKey] = System.currentTimeMillis()
                }
            }
        }

        // An opted-out user keeps no tracking id
        if (consentStatus == "opt-out") {
            // This runs after the creation step, so even a freshly made id is replaced. The id is
            // stored and returned as an empty string rather than null, and its creation date is
            // removed.
            trackingUserId = ""
            setTrackingUserId(trackingUserId)
            dataStore.edit { preferences ->
                preferences.remove(creationDateKey)
            }
        }
        return trackingUserId
    }

    suspend fun setConsentUserStatus(status: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("join_consent_user_status")] = status
        }
    }

    suspend fun getConsentUserStatus(): String? {
        return dataStore.data.map { preferences ->
            preferences[stringPreferencesKey("join_consent_user_status")]
        }.first()
    }

    /**
     * Defaults to false, which stops getTrackingUserId from creating ids.
     */
    private suspend fun getForceConsentUserStatus(): Boolean {
        return dataStore.data.map { preferences ->
            preferences[booleanPreferencesKey("join_force_consent_user_status")] ?: false
        }.first()
    }

    suspend fun setForceConsentUserStatus(status: Boolean) {
        dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("join_force_consent_user_status")] = status
        }
    }

    /**
     * As with the tracking id, null removes the key instead of storing a value.
     */
    suspend fun setSegmentationKey(value: String?) {
        dataStore.edit { preferences ->
            val key = stringPreferencesKey("join_segmentation_key")
            if (value != null) {
                preferences[key] = value
            } else {
                preferences.remove(key)
            }
        }
    }

    suspend fun getSegmentationKey(): String? {
        return dataStore.data.map { preferences ->
            preferences[stringPreferencesKey("join_segmentation_key")]
        }.first()
    }
}
