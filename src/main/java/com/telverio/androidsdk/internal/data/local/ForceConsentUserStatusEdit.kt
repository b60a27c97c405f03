/*
 * Builds a DataStore preferences edit that writes the given boolean under one fixed key,
 * overwriting whatever was stored there before.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun forceConsentUserStatusEdit(status: Boolean): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[booleanPreferencesKey("join_tracking_force_consent_user_status")] = status
    }
}
