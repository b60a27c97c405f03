/*
 * Puts a text or a binary kotlinx.serialization format behind one API, so the Retrofit converters
 * can decode response bodies and encode request bodies without knowing which kind the format is.
 * The text variant works through strings and the binary variant through byte arrays.
 */
package com.telverio.androidsdk.internal.data.local.converter

import java.lang.reflect.Type
import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

internal sealed class Serializer {
    protected abstract val format: SerialFormat

    abstract fun <T> fromResponseBody(loader: DeserializationStrategy<T>, body: ResponseBody): T

    abstract fun <T> toRequestBody(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    /**
     * Finds the serializer for a reflected Java type through the format's serializers module, so
     * types registered there resolve as well as annotated classes.
     */
    fun serializer(type: Type): KSerializer<Any> = format.serializersModule.serializer(type)

    class FromString(override val format: StringFormat) : Serializer() {
        // Reads the whole body into one string before decoding.
        override fun <T> fromResponseBody(loader: DeserializationStrategy<T>, body: ResponseBody) =
            format.decodeFromString(loader, body.string())

        override fun <T> toRequestBody(contentType: MediaType, saver: SerializationStrategy<T>, value: T) =
            format.encodeToString(saver, value).toRequestBody(contentType)
    }

    class FromBytes(override val format: BinaryFormat) : Serializer() {
        override fun <T> fromResponseBody(loader: DeserializationStrategy<T>, body: ResponseBody) =
            format.decodeFromByteArray(loader, body.bytes())

        override fun <T> toRequestBody(contentType: MediaType, saver: SerializationStrategy<T>, value: T) =
            format.encodeToByteArray(saver, value).toRequestBody(contentType)
    }
}
