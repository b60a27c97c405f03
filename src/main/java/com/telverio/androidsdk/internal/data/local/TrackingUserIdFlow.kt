/*
 * Cold Flow of the tracking user id: each collect subscribes to the wrapped preferences flow
 * through TrackingUserIdCollector, emitting one nullable string per snapshot.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackingUserIdFlow(private val flow: Flow<Preferences>) :
    Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        this@TrackingUserIdFlow.flow.collect(TrackingUserIdCollector(collector))
    }
}
