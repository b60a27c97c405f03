/*
 * Wraps the stories and analytics Retrofit services behind suspend calls. Story fetches let any
 * failure propagate to the caller. The analytics, reply and interaction calls catch IOException
 * and HttpException, hand them to JOINApiErrorLogger and do not rethrow. Two private inline
 * helpers hold that catch pattern: one passes the logged JOINApiError to a callback, the other
 * returns null. No state is kept between calls beyond the two injected services.
 */
package com.telverio.androidsdk.internal.data.remote

import android.os.Build
import com.telverio.androidsdk.internal.data.JOINApiError
import com.telverio.androidsdk.internal.data.JOINApiErrorLogger
import com.telverio.androidsdk.internal.data.StoryRequestContext
import com.telverio.androidsdk.internal.data.model.AnalyticsFeedValue
import com.telverio.androidsdk.internal.data.model.AnalyticsTriggerValue
import com.telverio.androidsdk.internal.data.model.OptionSelected
import com.telverio.androidsdk.internal.data.model.OptionsResponse
import com.telverio.androidsdk.internal.data.model.StoriesResponse
import com.telverio.androidsdk.internal.data.remote.service.AnalyticsService
import com.telverio.androidsdk.internal.data.remote.service.StoriesService
import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

internal class JOINRemoteRepository (
    private val service: StoriesService,
    private val analyticsService: AnalyticsService
) {
    suspend fun fetchStories(
        apiKey: String?,
        requestContext: StoryRequestContext,
        alias: String,
        customParameters: MutableMap<String, String>,
        coverSize: Pair<Int, Int>,
        productId: String?
    ): StoriesResponse {
        // Map.putIfAbsent needs API 24 (N), so older devices use an explicit containsKey check.
        // Either branch mutates the caller's map, and a language the caller already supplied wins
        // over requestContext.language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            customParameters.putIfAbsent("language", requestContext.language)
        } else {
            if (!customParameters.containsKey("language")) {
                customParameters["language"] = requestContext.language
            }
        }
        // Every key gets the prefix while values stay unchanged, e.g. {"language":"en"} becomes
        // {"wcp_language":"en"} in the options sent to the service.
        val internalCustomParameters = customParameters.mapKeys { "wcp_${it.key}" }
        // coverSize is read as (height, width): first goes to coverHeight and second to
        // coverWidth.
        return service.getStories(
            apiKey = apiKey,
            team = requestContext.teamId,
            alias = alias,
            countryCode = requestContext.countryCode,
            coverHeight = coverSize.first,
            coverWidth = coverSize.second,
            currencyCode = requestContext.currencyCode,
            disableVideoCover = false,
            language = requestContext.language,
            payloadType = "sdk",
            productId = productId,
            options = internalCustomParameters
        )
    }

    /**
     * Same parameter handling as the overload above, but no cover height or width is passed to
     * getStories.
     */
    suspend fun fetchStories(
        apiKey: String?,
        requestContext: StoryRequestContext,
        alias: String,
        productId: String?,
        customParameters: MutableMap<String, String>
    ): StoriesResponse {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            customParameters.putIfAbsent("language", requestContext.language)
        } else {
            if (!customParameters.containsKey("language")) {
                customParameters["language"] = requestContext.language
            }
        }
        val internalCustomParameters = customParameters.mapKeys { "wcp_${it.key}" }
        return service.getStories(
            apiKey = apiKey,
            team = requestContext.teamId,
            alias = alias,
            currencyCode = requestContext.currencyCode,
            disableVideoCover = false,
            language = requestContext.language,
            countryCode = requestContext.countryCode,
            payloadType = "sdk",
            productId = productId,
            options = internalCustomParameters,
        )
    }

    /**
     * Failures are logged and swallowed, so the caller is never told the event was not delivered.
     */
    suspend fun sendTriggerEvent(eventData: AnalyticsTriggerValue) {
        try {
            analyticsService.sendTriggerEvent(eventData)
        } catch (ioException: IOException) {
            JOINApiErrorLogger.fromIOException(ioException)
        } catch (httpException: HttpException) {
            JOINApiErrorLogger.fromHttpException(httpException)
        }
    }

    suspend fun sendFeedEvent(eventData: AnalyticsFeedValue) {
        try {
            analyticsService.sendFeedEvent(eventData)
        } catch (ioException: IOException) {
            JOINApiErrorLogger.fromIOException(ioException)
        } catch (httpException: HttpException) {
            JOINApiErrorLogger.fromHttpException(httpException)
        }
    }

    suspend fun sendEvent(events: List<JsonObject>) {
        // Several events are batched under "events"; a single one is sent as is.
        val body = if (events.size > 1) {
            JsonObject(mapOf("events" to JsonArray(events)))
        } else {
            // events must not be empty, since first() throws NoSuchElementException here, outside
            // the try below.
            events.first()
        }
        try {
            analyticsService.sendEvent(body)
        } catch (ioException: IOException) {
            JOINApiErrorLogger.fromIOException(ioException)
        } catch (httpException: HttpException) {
            JOINApiErrorLogger.fromHttpException(httpException)
        }
    }

    /**
     * Each call sends a newly generated random UUID alongside the selected index. Network or HTTP
     * failures reach the error callback as the logged error's code and message rather than being
     * thrown.
     */
    suspend fun sendInteractionResponse(
        id: String,
        indexSelected: Int,
        error: (Int, String) -> Unit
    ) {
        executeApiCall(
            onError = { joinApiError ->
                error(joinApiError.code, joinApiError.message)
            },
            call = {
                val uniqueId = UUID.randomUUID().toString()
                val optionSelected = OptionSelected(indexSelected)
                service.sendInteractionResponse(id, uniqueId, optionSelected)
            }
        )
    }

    /**
     * Returns null after logging when the request fails with an IOException or HttpException.
     */
    suspend fun fetchPollResponse(
        pollId: String
    ): OptionsResponse? {
        return executeApiCallOrNull {
            service.fetchInteraction(pollId)
        }
    }

    suspend fun sendReplyResponse(
        id: String,
        value: String,
    ) {
        // The string is sent verbatim as the request body with an application/json media type,
        // without being re-encoded.
        val message = value.toRequestBody("application/json".toMediaTypeOrNull())
        try {
            service.sendReplyResponse(id, message)
        } catch (ioException: IOException) {
            JOINApiErrorLogger.fromIOException(ioException)
        } catch (httpException: HttpException) {
            JOINApiErrorLogger.fromHttpException(httpException)
        }
    }

    /**
     * Being inline lets the suspend lambda run directly inside the calling suspend function. Only
     * IOException and HttpException are caught, so other exceptions propagate. The default onError
     * does nothing, leaving the logger call as the only effect.
     */
    private suspend inline fun executeApiCall(
        onError: (JOINApiError) -> Unit = {},
        call: suspend () -> Unit
    ) {
        try {
            call()
        } catch (ioException: IOException) {
            onError(JOINApiErrorLogger.fromIOException(ioException))
        } catch (httpException: HttpException) {
            onError(JOINApiErrorLogger.fromHttpException(httpException))
        }
    }

    /**
     * Same catch pattern as executeApiCall, but it returns the call's result, or null once the
     * failure is logged.
     */
    private suspend inline fun <T> executeApiCallOrNull(
        call: suspend () -> T
    ): T? {
        return try {
            call()
        } catch (ioException: IOException) {
            JOINApiErrorLogger.fromIOException(ioException)
            null
        } catch (httpException: HttpException) {
            JOINApiErrorLogger.fromHttpException(httpException)
            null
        }
    }

}
