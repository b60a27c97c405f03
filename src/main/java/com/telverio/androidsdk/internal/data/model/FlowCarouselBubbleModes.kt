/*
 * Serializable holder for one optional string list that defaults to empty.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FlowCarouselBubbleModes(
    val onePerStory: List<String>? = emptyList()
)
