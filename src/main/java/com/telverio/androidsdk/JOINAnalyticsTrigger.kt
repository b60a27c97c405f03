/*
 * Holds one widget analytics event as a data class, so instances compare by value.
 */
package com.telverio.androidsdk

/**
 * Unless passed, eventCategory is "widget", eventType is StoriesFetched and storyClicked is null;
 * only eventType can be reassigned.
 */
data class JOINAnalyticsTrigger(
    val eventOwner: String,
    val cpWidgetAlias: String,
    val cpWidgetVersion: String,
    val date: Long,
    val eventCategory: String = "widget",
    val eventTypeName: String,
    var eventType: JOINStoriesTriggerEventType? = JOINStoriesTriggerEventType.StoriesFetched,
    val storyClicked: String? = null
)
