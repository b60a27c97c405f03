/*
 * Holds the colours, thickness and radius used to draw feed progress.
 */
package com.telverio.androidsdk

data class FeedProgressConfiguration(
    val progressColor: Int,
    val progressFillColor: Int,
    val progressThickness: Int,
    val progressRadius: Int
)
