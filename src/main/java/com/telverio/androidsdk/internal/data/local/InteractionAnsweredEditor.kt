/*
 * Edit block, shaped for DataStore edit, that marks one interaction as answered by setting its
 * boolean preference.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class InteractionAnsweredEditor(private val interactionId: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // This key must match the one IsAnsweredInteractionMapCollector reads, or answered checks
        // keep returning false.
        preferences[booleanPreferencesKey("join_interaction_answered_$interactionId")] = true
    }
}
