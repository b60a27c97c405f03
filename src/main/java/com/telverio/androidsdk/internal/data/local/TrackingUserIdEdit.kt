/*
 * Builds a preferences edit that stores the tracking user id under a fixed key; a null id is
 * stored as an empty string, so the key stays present.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun trackingUserIdEdit(userId: String?): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[stringPreferencesKey("join_tracking_user_id")] = userId ?: ""
    }
}
