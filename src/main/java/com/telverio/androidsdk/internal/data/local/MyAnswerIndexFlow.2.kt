package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect starts a new collection of the preferences flow, scoped to
 * interactionId.
 */
class MyAnswerIndexFlow(private val flow: Flow<Preferences>, private val interactionId: String) :
    Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        this@MyAnswerIndexFlow.flow.collect(MyAnswerIndexCollector(collector, interactionId))
    }
}
