/*
 * Serializable title with optional text and font and a color list.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

/**
 * Unlike value and font, color has no default, so decoding input without it fails.
 */
@Serializable
internal data class InteractionTitle(
    val value: String? = null,
    val font: Font? = null,
    val color: List<Float?>
)
