/*
 * Edit block, shaped for DataStore edit, that saves an interaction's state under a per-id string
 * key.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telverio.androidsdk.internal.data.model.InteractionState

internal class InteractionStateEditor(
    private val id: String,
    private val state: InteractionState
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stores the enum constant's name, so renaming an InteractionState constant leaves older
        // saved values unmatched when they are read back by name.
        preferences[stringPreferencesKey("join_interaction_state_$id")] = state.name
    }
}
