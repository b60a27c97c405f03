/*
 * Serializable poll option made of a style string, required text values and optional emoji values.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because emojiValues defaults to null, input without that key still decodes, while pollStyle and
 * textValues must be present.
 */
@Serializable
internal data class PollChoice(
    @SerialName("pollStyle")
    val pollStyle: String,
    @SerialName("textValues")
    val textValues: TextValue,
    @SerialName("emojiValues")
    val emojiValues: EmojiValue? = null
)
