/*
 * Serializable record of one option: its index, selection flag, text and a count, the only field
 * that can be reassigned.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class OptionResponse(
    val index: Int,
    val selected: Boolean,
    var count: Int,
    val response: String
)
