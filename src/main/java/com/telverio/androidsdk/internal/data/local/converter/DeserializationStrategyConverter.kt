/*
 * Adapts a kotlinx.serialization deserialization strategy into a Retrofit response converter,
 * passing each response body to the Serializer that decodes it.
 */
package com.telverio.androidsdk.internal.data.local.converter

import kotlinx.serialization.DeserializationStrategy
import okhttp3.ResponseBody
import retrofit2.Converter

internal class DeserializationStrategyConverter<T>(
    private val loader: DeserializationStrategy<T>,
    private val serializer: Serializer
) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T = serializer.fromResponseBody(loader, value)
}
