/*
 * Plain holder of app and device details; batteryLevel is the only property that may be null.
 */
package com.telverio.androidsdk.internal.data.model

data class DeviceConfig(
    val applicationId: String,
    val appName: String,
    val appVersion: String,
    val deviceType: String,
    val screenColor: String,
    val pixelRatio: Float,
    val network: String,
    val batteryLevel: Double?
)
