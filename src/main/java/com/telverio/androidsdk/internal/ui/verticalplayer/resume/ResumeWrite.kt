package com.telverio.androidsdk.internal.ui.verticalplayer.resume

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Pending write of resume state: either a [checkpoint] or the whole [flowKeys] set.
 * [encode] produces the JSON payload for the checkpoint if it is set, otherwise for [flowKeys],
 * otherwise null.
 */
internal data class ResumeWrite(
    val checkpoint: FlowCheckpoint? = null,
    val flowKeys: Set<String>? = null,
) {
    /**
     * If both fields are set, the checkpoint wins and flowKeys is not written.
     */
    fun encode(): String? = when {
        checkpoint != null -> Json.encodeToString(FlowCheckpoint.serializer(), checkpoint)
        // An empty set still yields a payload, a JSON empty array. Only two null fields give null.
        flowKeys != null -> Json.encodeToString(SetSerializer(String.serializer()), flowKeys)
        else -> null
    }
}
