/*
 * Forwards the segmentation key string from each preferences snapshot to the wrapped collector,
 * one emission per snapshot.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class SegmentationKeyCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no value is stored under this key.
        collector.emit(value[stringPreferencesKey("join_tracking_segmentation_key")])
    }
}
