/*
 * Holds poll interaction settings that kotlinx.serialization decodes from JSON, where every field
 * except color may be missing and then takes its default.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without a color key fails to decode, though that list may hold null entries; the JSON key
 * choices fills values, so renaming the property leaves the wire format unchanged.
 */
@Serializable
internal data class BinaryPollInteractionData(val backgroundMode: String? = null,
                                              val color: List<Float?>,
                                              val title: InteractionTitle? = null,
                                              @SerialName("choices")
                                              val values: PollChoice? = null,
                                              val showPercentageAnswers: Boolean = false,
                                              val showTotalVotes: Boolean = false,
                                              val emoji: String? = null,
                                              val creationDate: Long? = null,
                                              )
