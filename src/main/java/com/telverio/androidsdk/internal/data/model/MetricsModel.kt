/*
 * Holds one metric reading, a type name with a Long value, tagged with app, OS, SDK and device
 * details.
 */
package com.telverio.androidsdk.internal.data.model

data class MetricsModel(
    val metricType: String,
    val value: Long,
    val appId: String,
    val osVersion: String,
    val sdkVersion: String,
    val brandDevice: String,
    val modelDevice: String
)
