/*
 * Turns each DataStore Preferences snapshot into the content-viewed flag for one tag and forwards
 * it to a downstream Boolean collector.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ContentViewedMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: JOINLocalRepository,
    private val tag: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is not checked: any value that is not Preferences makes this cast throw
        // ClassCastException.
        val preferences = value as Preferences
        collector.emit(preferences[repository.contentViewedKey(tag)] ?: false)
    }
}
