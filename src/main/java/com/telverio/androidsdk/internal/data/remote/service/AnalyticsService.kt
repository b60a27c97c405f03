/*
 * Retrofit endpoints that POST analytics payloads to three measurement paths, each suspending
 * until the call completes and sending its body under a text/plain header.
 */
package com.telverio.androidsdk.internal.data.remote.service

import com.telverio.androidsdk.internal.data.model.AnalyticsFeedValue
import com.telverio.androidsdk.internal.data.model.AnalyticsTriggerValue
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

internal interface AnalyticsService {

    @Headers("Content-Type: text/plain; charset=utf-8")
    @POST("meas/widgets/")
    suspend fun sendTriggerEvent(@Body eventData: AnalyticsTriggerValue)

    @Headers("Content-Type: text/plain; charset=utf-8")
    @POST("meas/stories/")
    suspend fun sendFeedEvent(@Body eventData: AnalyticsFeedValue)

    /**
     * Takes a raw JsonObject, so callers shape the payload themselves.
     */
    @Headers("Content-Type: text/plain; charset=utf-8")
    @POST("meas/")
    suspend fun sendEvent(@Body eventValue: JsonObject)
}
