package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One metric's series inside [MonitoringValue]: the metric name and its timestamped points.
 */
@Serializable
internal data class SeriesValue(
    @SerialName("metric")
    val metric: String,
    @SerialName("points")
    val points: List<PointValue>,
)
