/*
 * Models the runtime configuration as either not yet set, or set with a team id and an API key
 * that may be null.
 */
package com.telverio.androidsdk.internal.data.local

internal sealed interface RuntimeConfigurationState {
    data object Uninitialized : RuntimeConfigurationState

    data class Initialized(
        val teamId: String,
        val apiKey: String?,
    ) : RuntimeConfigurationState
}
