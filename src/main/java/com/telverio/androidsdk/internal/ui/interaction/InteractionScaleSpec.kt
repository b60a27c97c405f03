/*
 * Baseline size that InteractionTextScale divides dimensions by, with the clamping range for the
 * resulting scale.
 */
package com.telverio.androidsdk.internal.ui.interaction

internal data class InteractionScaleSpec(
    val baselineWidth: Float,
    val baselineHeight: Float,
    val minScale: Float = 0.55f,
    val maxScale: Float = 1f
)
