package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformed [Flow] emitting the stored index value, or -1 when none is stored. Cold flow: every
 * collect starts a new collection of the preferences flow, scoped to interactionId.
 */
internal class MyAnswerIndexFlow(
    private val upstream: Flow<Preferences>,
    private val interactionId: String,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Any Preferences update re-emits. A stored -1 cannot be told apart from a missing key.
        upstream.collect { preferences ->
            collector.emit(preferences.asMap()[intPreferencesKey(interactionId)] as? Int ?: -1)
        }
    }
}
