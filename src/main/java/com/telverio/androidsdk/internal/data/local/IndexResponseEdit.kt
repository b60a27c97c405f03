/*
 * Builds a preferences edit that stores an integer index under a key named by the interaction id,
 * so each id holds one index.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal fun indexResponseEdit(
    interactionId: String,
    index: Int,
): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[intPreferencesKey(interactionId)] = index
    }
}
