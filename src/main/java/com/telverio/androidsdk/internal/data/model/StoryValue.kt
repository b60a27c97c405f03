/*
 * Describes one story as a kotlinx.serialization data class, read from keyed fields such as JSON,
 * with the key "_id" mapped onto id.
 */
package com.telverio.androidsdk.internal.data.model

import com.telverio.androidsdk.internal.data.local.converter.InteractionSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and lastPublishDate have no defaults, so decoding fails if either is missing; any other
 * absent field becomes null, and each interaction element is read and written by
 * InteractionSerializer.
 */
@Serializable
internal data class StoryValue(
    @SerialName("_id") val id: String,
    val flowId: String? = null,
    val lastPublishDate: Long,
    val title: String? = null,
    val url: String? = null,
    val coverObjects: Cover? = null,
    val postersPath: Poster? = null,
    val containersLabel: String? = null,
    val chapters: List<Chapter>? = null,
    val interactions: List<@Serializable(with = InteractionSerializer::class) Interaction>? = null,
    val hasSound: Boolean? = null,
    val hasSubtitles: Boolean? = null,
    val version: String? = null,
)
