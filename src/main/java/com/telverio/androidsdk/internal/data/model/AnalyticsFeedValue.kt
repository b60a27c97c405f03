/*
 * Holds a single analytics event about a story, including page and engagement counts, page context
 * and event type, as a data class that kotlinx.serialization can encode and decode.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties use wire names that differ from their Kotlin names: eventVersion is event_version
 * and eventWidgetWorkspaces is storyWorkspace. Only eventVersion, ctaType and cpErrorMessage have
 * defaults. The nullable hit has no default, so every caller must pass it, even as null.
 */
@Serializable
internal data class AnalyticsFeedValue (
    @SerialName("event_version") val eventVersion: String = "1",
    val storyPageCount: Int,
    val storyPageEngagementCount: Int,
    val eventOwner: String,
    val storyId: String,
    val storySlug: String,
    @SerialName("storyWorkspace") val eventWidgetWorkspaces: String,
    val date: Long,
    val eventCategory: String,
    val cpIndex: Int,
    val cpTitle: String,
    val eventUrl: String,
    val cpDocumentReferrer: String,
    val cpScreenResolution: String,
    val cpScreenColor: String,
    val cpBrowserLanguage: String,
    val cpUserAgent: String,
    val hit: Boolean?,
    val eventType: String,
    val ctaType: String? = null,
    val cpErrorMessage: String? = null
)
