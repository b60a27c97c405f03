/*
 * Wraps a list of SeriesValue entries, serialized by kotlinx.serialization under the name
 * "series".
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MonitoringValue(
    @SerialName("series")
    val seriesValue: List<SeriesValue>,
)
