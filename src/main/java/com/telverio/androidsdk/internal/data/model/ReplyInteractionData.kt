/*
 * Holds a serializable reply interaction configuration, where colors are lists of nullable floats
 * and most fields default to null when absent.
 */
package com.telverio.androidsdk.internal.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only replyName and backgroundColor lack defaults, so decoding input without either fails, and
 * the JSON key "thankyou" fills thankYou.
 */
@Serializable
internal data class ReplyInteractionData(
    val replyName: String,
    val backgroundMode: String? = null,
    val textColor: List<Float?>? = null,
    val backgroundColor: List<Float?>,
    val font: Font? = null,
    val title: String? = null,
    val placeholder: String? = null,
    val send: String? = null,
    @SerialName("thankyou") val thankYou: String? = null,
    val type: String? = null,
    val shape: String? = null,
    val creationDate: Long? = null
)
