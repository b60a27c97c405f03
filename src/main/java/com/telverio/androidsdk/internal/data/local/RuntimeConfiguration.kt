/*
 * Pairs a required team id with an API key that may be null.
 */
package com.telverio.androidsdk.internal.data.local

internal data class RuntimeConfiguration(
    val teamId: String,
    val apiKey: String?,
)
