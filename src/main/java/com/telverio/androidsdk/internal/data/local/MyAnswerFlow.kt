package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Transformed [Flow] mapping the stored raw string to non-nullable behavior (null -> empty string). */
internal class MyAnswerFlow(
    private val upstream: Flow<Preferences>,
    private val interactionId: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The bare interactionId is the key name, the same name MyAnswerIndexFlow reads as an Int;
        // an empty answer looks unset.
        upstream.collect { preferences ->
            collector.emit(preferences[stringPreferencesKey(interactionId)] ?: "")
        }
    }
}
