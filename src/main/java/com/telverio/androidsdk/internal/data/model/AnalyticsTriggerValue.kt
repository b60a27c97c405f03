/*
 * Holds one analytics trigger event as a serializable data class, with each property mapped to a
 * fixed JSON key by @SerialName. Every key matches its property name except event_version.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing event_version becomes "1" and a missing cpGoToUrl becomes null. Any
 * other absent key makes kotlinx.serialization throw, since those properties have no defaults.
 */
@Serializable
data class AnalyticsTriggerValue(
    @SerialName("event_version")
    val eventVersion: String = "1",
    @SerialName("eventOwner")
    val eventOwner: String,
    @SerialName("cpWidgetAlias")
    val cpWidgetAlias: String,
    @SerialName("cpWidgetType")
    val cpWidgetType: String,
    @SerialName("cpWidgetVersion")
    val cpWidgetVersion: String,
    @SerialName("eventWidgetWorkspaces")
    val eventWidgetWorkspaces: List<String>,
    @SerialName("date")
    val date: Long,
    @SerialName("eventCategory")
    val eventCategory: String,
    @SerialName("cpTitle")
    val cpTitle: String,
    @SerialName("eventUrl")
    val eventUrl: String,
    @SerialName("cpBaseUrl")
    val cpBaseUrl: String,
    @SerialName("cpScreenResolution")
    val cpScreenResolution: String,
    @SerialName("cpScreenColor")
    val cpScreenColor: String,
    @SerialName("cpBrowserLanguage")
    val cpBrowserLanguage: String,
    @SerialName("cpUserAgent")
    val cpUserAgent: String,
    @SerialName("hit")
    val hit: Boolean,
    @SerialName("eventType")
    val eventType: String,
    @SerialName("cpGoToUrl")
    val cpGoToUrl: String? = null,
)
