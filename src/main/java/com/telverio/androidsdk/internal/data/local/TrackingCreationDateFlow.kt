/*
 * Cold Flow of the tracking creation date: collecting it collects the wrapped preferences flow
 * through a TrackingCreationDateCollector built with the same key, yielding one Long? per
 * snapshot.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackingCreationDateFlow(private val flow: Flow<Preferences>, private val creationDateKey: Preferences.Key<Long>) :
    Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        this@TrackingCreationDateFlow.flow.collect(TrackingCreationDateCollector(collector, creationDateKey))
    }
}
