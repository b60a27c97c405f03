package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformed [Flow] emitting the stored consent user status string, defaulting to
 * "opt-in" when the key has not been written yet.
 */
internal class ConsentUserStatusFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Emits on every upstream Preferences emission, so writes to unrelated keys repeat the
        // same status string to the collector.
        upstream.collect { preferences ->
            collector.emit(preferences[stringPreferencesKey("join_tracking_consent_user_status")] ?: "opt-in")
        }
    }
}
