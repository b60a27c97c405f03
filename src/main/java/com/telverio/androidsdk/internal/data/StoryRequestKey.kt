package com.telverio.androidsdk.internal.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/**
 * Builds the text keys that stored stories, freshness timestamps and resume catalogs are filed
 * under. Parameters are sorted, so the order of the caller's map never changes a key.
 */
internal object StoryRequestKey {

    /**
     * A JSON array of team, language, country, currency, product id, alias and the parameters, so
     * no value can run into the next one whatever characters it holds.
     */
    fun create(
        context: StoryRequestContext,
        alias: String,
        customParameters: Map<String, String>,
        productId: String?,
    ): String = buildJsonArray {
        add(JsonPrimitive(context.teamId))
        add(JsonPrimitive(context.language))
        add(JsonPrimitive(context.countryCode))
        add(JsonPrimitive(context.currencyCode))
        add(JsonPrimitive(productId))
        add(JsonPrimitive(alias))
        add(JsonObject(customParameters.toSortedMap().mapValues { JsonPrimitive(it.value) }))
    }.toString()

    /**
     * The key of releases before the request context: the alias followed by the sorted
     * parameters, language included the way JOINRemoteRepository adds it (a caller's own
     * "language" wins). Only used to find the viewed tags those releases stored.
     */
    fun legacy(
        alias: String,
        customParameters: Map<String, String>,
        language: String,
    ): String {
        val parameters = customParameters.toSortedMap()
        if (!parameters.containsKey("language")) parameters["language"] = language
        return alias + parameters.entries.joinToString(separator = "") { "_${it.key}=${it.value}" }
    }
}
