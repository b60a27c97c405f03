/*
 * Serializable wrapper that holds a list of OptionResponse entries under the property name
 * options.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class OptionsResponse(
    val options: List<OptionResponse>
)
