/*
 * Stamps the tracking creation date with the current wall-clock time in milliseconds since the
 * epoch, for use as a DataStore edit transform.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class SetTrackingCreationDate(private val creationDateKey: Preferences.Key<Long>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[creationDateKey] = System.currentTimeMillis()
    }
}
