/*
 * Builds a preferences edit that stores the current epoch time in milliseconds, read when
 * DataStore runs the edit rather than when it is built.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

internal fun lastUpdateDateTimeEdit(): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[longPreferencesKey("join_last_update_date_time")] = System.currentTimeMillis()
    }
}
