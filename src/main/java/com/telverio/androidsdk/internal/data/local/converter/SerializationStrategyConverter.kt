/*
 * Adapts a serialization strategy into a Retrofit request converter: the Serializer encodes each
 * value into a request body tagged with the fixed content type.
 */
package com.telverio.androidsdk.internal.data.local.converter

import kotlinx.serialization.SerializationStrategy
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

internal class SerializationStrategyConverter<T>(
    private val contentType: MediaType,
    private val saver: SerializationStrategy<T>,
    private val serializer: Serializer
) : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody = serializer.toRequestBody(contentType, saver, value)
}
