/*
 * Builds a preferences edit for one fixed segmentation key that stores the given string, or
 * deletes the entry when given null.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun segmentationKeyEdit(value: String?): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        val key = stringPreferencesKey("join_tracking_segmentation_key")
        // Null removes the entry, so later reads find no value at all.
        if (value == null) {
            preferences.remove(key)
        } else {
            preferences[key] = value
        }
    }
}
