package com.telverio.androidsdk.internal.ui.trigger.model

/**
 * Crop parameters to apply on the media element.
 *
 * @property transform CSS transform.
 * @property transformOrigin CSS transform-origin.
 * @property objectPosition CSS object-position.
 */
data class CropCss(
    val transform: String? = null,
    val transformOrigin: String? = null,
    val objectPosition: String? = null
)
