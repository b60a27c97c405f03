/*
 * Exposes the last-update Long from a Preferences flow; upstream collection starts only when
 * collect is called.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastUpdateDateTimeMapFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LastUpdateDateTimeMapCollector(collector))
    }
}
