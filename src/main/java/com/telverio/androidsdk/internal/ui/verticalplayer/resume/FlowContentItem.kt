package com.telverio.androidsdk.internal.ui.verticalplayer.resume

import kotlinx.serialization.Serializable

/**
 * Минимальный вид story для построения flow-групп (`id`, `version`, `flowId`, `contentId`).
 * `flowId` опционален, `contentId` при отсутствии в данных берётся равным `id`.
 */
@Serializable
internal data class FlowContentItem(
    val id: String,
    val version: Long,
    val flowId: String? = null,
    val contentId: String = id,
)
