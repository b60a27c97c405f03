/*
 * Presents a Preferences flow as a Boolean flow of one interaction's answered flag through
 * IsAnsweredInteractionMapCollector, one Boolean per snapshot.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsAnsweredInteractionMapFlow(
    private val flow: Flow<Preferences>,
    private val id: String
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(IsAnsweredInteractionMapCollector(collector, id))
    }
}
