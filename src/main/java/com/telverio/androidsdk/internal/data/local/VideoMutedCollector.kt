/*
 * Forwards the video-muted flag from each preferences snapshot, read with the repository's key.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VideoMutedMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: JOINLocalRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry counts as not muted, so downstream always receives a non-null Boolean.
        val muted = value[repository.JOIN_VIDEO_MUTED] ?: false
        collector.emit(muted)
    }
}
