/*
 * Serializable font settings where every field is optional and defaults to null when absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class Font(
    val fontFamily: String? = null,
    val fontWeight: Int? = null,
    val fontSize: Int? = null,
    val emphasis: Emphasis? = null
)
