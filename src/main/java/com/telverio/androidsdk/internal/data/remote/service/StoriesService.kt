/*
 * Retrofit endpoints for loading a team's story container and for posting interaction and form
 * replies. The two getStories overloads use the same path and differ only in whether cover
 * dimensions are sent. The interaction calls fetch trash options by id and post the chosen option
 * back. Form replies go as a multipart request.
 */
package com.telverio.androidsdk.internal.data.remote.service

import com.telverio.androidsdk.internal.data.model.OptionSelected
import com.telverio.androidsdk.internal.data.model.OptionsResponse
import com.telverio.androidsdk.internal.data.model.ReplyResponse
import com.telverio.androidsdk.internal.data.model.StoriesResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface StoriesService {


    /**
     * Retrofit omits a null apiKey header and a null productId query, so both are optional.
     * options appends extra query pairs alongside the fixed ones.
     */
    @GET("teams/{team}/containers/{alias}")
    suspend fun getStories(
        @Header("x-api-key") apiKey: String?,
        @Path(value = "team") team: String,
        @Path(value = "alias") alias: String,
        @Query(value = "country_code") countryCode: String,
        @Query(value = "coverHeight") coverHeight: Int,
        @Query(value = "coverWidth") coverWidth: Int,
        @Query(value = "currency_code") currencyCode: String,
        @Query(value = "disableVideoCover") disableVideoCover: Boolean,
        @Query(value = "language") language: String,
        @Query(value = "payloadType") payloadType: String,
        @Query(value = "productId") productId: String?,
        @QueryMap options: Map<String, String>,
    ): StoriesResponse

    /**
     * Same request without coverHeight and coverWidth, so no cover size reaches the server.
     */
    @GET("teams/{team}/containers/{alias}")
    suspend fun getStories(
        @Header("x-api-key") apiKey: String?,
        @Path(value = "team") team: String,
        @Path(value = "alias") alias: String,
        @Query(value = "country_code") countryCode: String,
        @Query(value = "currency_code") currencyCode: String,
        @Query(value = "disableVideoCover") disableVideoCover: Boolean,
        @Query(value = "language") language: String,
        @Query(value = "payloadType") payloadType: String,
        @Query(value = "productId") productId: String?,
        @QueryMap options: Map<String, String>,
    ): StoriesResponse

    /**
     * The body is encoded by the Retrofit instance's converter, while the header labels it
     * text/plain.
     */
    @Headers("Content-Type: text/plain; charset=utf-8")
    @POST("interactions/{id}/trash/not-useful")
    suspend fun sendInteractionResponse(
        @Path(value = "id") id: String,
        @Query("client") client: String,
        @Body optionSelected: OptionSelected
    )

    @Headers("Content-Type: text/plain; charset=utf-8")
    @GET("interactions/{id}/trash")
    suspend fun fetchInteraction(
        @Path(value = "id") id: String,
    ): OptionsResponse

    /**
     * value travels as a multipart part named value, and form_id goes in the query string.
     */
    @Multipart
    @POST("form-responses/")
    suspend fun sendReplyResponse(
        @Query("form_id") id: String,
        @Part("value") value: RequestBody,
    ): List<ReplyResponse>
}
