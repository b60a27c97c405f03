/*
 * Wraps one emoji name for kotlinx serialization under the key emojiName.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class EmojiLabelValue(@SerialName("emojiName") val emojiName: String)
