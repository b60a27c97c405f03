/*
 * Presents a Preferences flow as a Boolean flow by handing each collection to
 * VideoMutedMapCollector together with the repository.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VideoMutedMapFlow(
    private val flow: Flow<Preferences>,
    private val repository: JOINLocalRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call subscribes to the upstream flow again.
        flow.collect(VideoMutedMapCollector(collector, repository))
    }
}
