/*
 * Maps each Preferences snapshot to whether one interaction id is marked answered and emits that
 * Boolean downstream.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class IsAnsweredInteractionMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val id: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked and throws ClassCastException if T is not Preferences.
        val preferences = value as Preferences
        val key = booleanPreferencesKey("join_interaction_answered_$id")
        // If InteractionAnsweredEditor has never run for this id, the key is absent and false is
        // emitted.
        collector.emit(preferences[key] ?: false)
    }
}
