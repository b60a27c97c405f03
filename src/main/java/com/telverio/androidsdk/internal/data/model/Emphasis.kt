/*
 * Serializable text style flags, where null leaves a style unset rather than false.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Emphasis(
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null
)
