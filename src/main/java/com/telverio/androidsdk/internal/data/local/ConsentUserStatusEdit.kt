/*
 * Builds a DataStore preferences edit that stores the given consent status string under a fixed
 * key, replacing any earlier value.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun consentUserStatusEdit(status: String): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[stringPreferencesKey("join_tracking_consent_user_status")] = status
    }
}
