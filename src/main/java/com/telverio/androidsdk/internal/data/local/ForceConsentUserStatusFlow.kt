package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformed [Flow] emitting the stored force-consent flag, defaulting to true
 * when the key has not been written yet.
 */
internal class ForceConsentUserStatusFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as true, so consent counts as forced until a value is written;
        // unrelated writes re-emit.
        upstream.collect { preferences ->
            collector.emit(preferences[booleanPreferencesKey("join_tracking_force_consent_user_status")] ?: true)
        }
    }
}
