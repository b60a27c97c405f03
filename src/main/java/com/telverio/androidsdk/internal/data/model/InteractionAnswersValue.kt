/*
 * Serializable answer pair whose id and value may be absent, defaulting to null.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class InteractionAnswersValue(
    val id: String? = null,
    val value: String? = null
)
