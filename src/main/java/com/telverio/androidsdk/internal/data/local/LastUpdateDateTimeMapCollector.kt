/*
 * Maps each Preferences snapshot to the stored last-update value, a Long, for a downstream
 * collector.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class LastUpdateDateTimeMapCollector<T>(
    private val collector: FlowCollector<Long>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // An absent key gives 0L, so callers cannot tell a missing value from a stored zero.
        collector.emit(preferences[longPreferencesKey("join_last_update_date_time")] ?: 0L)
    }
}
