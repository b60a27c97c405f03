/*
 * Maps a cover's serialized "url", "types" and "cropCss" keys to nullable fields, reading "url"
 * into thumbnail.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Cover(
    @SerialName("url") val thumbnail: String? = null,
    @SerialName("types") val type: List<String>? = null,
    @SerialName("cropCss") val cropCss: CropCss? = null
)
