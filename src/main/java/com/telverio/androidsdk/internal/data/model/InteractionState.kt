/*
 * Interaction outcomes, each carrying the lowercase, hyphenated string kept in state.
 */
package com.telverio.androidsdk.internal.data.model

internal enum class InteractionState(val state: String) {
    IGNORED("ignored"),
    ENGAGED("engaged"), COMPLETED("completed"),
    ALREADY_COMPLETED("already-completed"),
    CANCELED("canceled")
}
