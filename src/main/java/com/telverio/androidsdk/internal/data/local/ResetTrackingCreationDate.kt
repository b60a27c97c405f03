/*
 * Zeroes the tracking creation date inside a DataStore edit, writing 0L under the given key rather
 * than removing the entry.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class ResetTrackingCreationDate(private val creationDateKey: Preferences.Key<Long>): suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) {
        it[creationDateKey] = 0L
    }
}
