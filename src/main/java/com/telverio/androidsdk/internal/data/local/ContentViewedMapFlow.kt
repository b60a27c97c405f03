/*
 * Presents a Preferences flow as a Boolean flow of one tag's content-viewed flag, pairing each
 * collection with a new ContentViewedMapCollector.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContentViewedMapFlow(
    private val flow: Flow<Preferences>,
    private val repository: JOINLocalRepository,
    private val tag: String
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing upstream runs until this collect call, and each emitted snapshot produces one
        // Boolean.
        flow.collect(ContentViewedMapCollector(collector, repository, tag))
    }
}
