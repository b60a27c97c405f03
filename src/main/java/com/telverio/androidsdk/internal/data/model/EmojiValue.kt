/*
 * Pairs two emoji labels, serialized as nested objects under the keys emoji1 and emoji2.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class EmojiValue(@SerialName("emoji1") val emoji1: EmojiLabelValue, @SerialName("emoji2") val emoji2: EmojiLabelValue)
