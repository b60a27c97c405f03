/*
 * Builds a preferences edit that stores the response id as a string under a key named by the
 * interaction id; a later write replaces it.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun responseEdit(
    interactionId: String,
    responseId: String,
): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[stringPreferencesKey(interactionId)] = responseId
    }
}
