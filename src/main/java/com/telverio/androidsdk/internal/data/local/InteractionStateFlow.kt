package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telverio.androidsdk.internal.data.model.InteractionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transformed [Flow] mapping the raw stored interaction state name back to the
 * [InteractionState] enum. Defaults to "IGNORED" when the key has not been written yet.
 */
internal class InteractionStateFlow(
    private val upstream: Flow<Preferences>,
    private val interactionId: String,
) : Flow<InteractionState> {
    override suspend fun collect(collector: FlowCollector<InteractionState>) {
        upstream.collect { preferences ->
            val stateName = preferences[stringPreferencesKey("join_interaction_state_" + interactionId)]
                ?: "IGNORED"
            // valueOf throws if the stored name matches no constant, ending collection, so
            // renaming constants breaks stored values; "IGNORED" must stay a constant.
            collector.emit(InteractionState.valueOf(stateName))
        }
    }
}
