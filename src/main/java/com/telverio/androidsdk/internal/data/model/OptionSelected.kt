/*
 * Serializable holder of a single option number, written and read under the serial name
 * option_selected.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OptionSelected(
    @SerialName("option_selected")
    val optionSelected: Int
)
