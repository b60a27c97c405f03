/*
 * Wraps a single text string as a kotlinx-serializable value.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TextLabelValue(
    val text: String
)
