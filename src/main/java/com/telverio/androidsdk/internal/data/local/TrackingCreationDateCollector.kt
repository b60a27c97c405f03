/*
 * Forwards the creation date read under the given key from each preferences snapshot.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TrackingCreationDateCollector(private val collector: FlowCollector<Long?>,
                                    private val creationDateKey: Preferences.Key<Long>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null if nothing was ever stored; after ResetTrackingCreationDate the value is 0, not
        // null.
        collector.emit(value[creationDateKey])
    }
}
