package com.telverio.androidsdk.internal.data.local.converter

import kotlinx.serialization.BinaryFormat
import java.lang.reflect.Type
import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Both overloads use the JVM name "create". They do not clash because their receiver types differ
 * in the JVM signature.
 */
@JvmName("create")
fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory = Factory(contentType, Serializer.FromString(this))

@JvmName("create")
fun BinaryFormat.asConverterFactory(contentType: MediaType): Converter.Factory = Factory(contentType, Serializer.FromBytes(this))

/**
 * Retrofit converter factory for kotlinx.serialization: every body type is looked up in the
 * format's serializers module, and request bodies carry contentType. Retrofit's built-in converters
 * come first, so Unit responses and raw RequestBody parts never reach it.
 */
internal class Factory(
    private val contentType: MediaType,
    private val serializer: Serializer
) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> =
        DeserializationStrategyConverter(serializer.serializer(type), serializer)

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> =
        SerializationStrategyConverter(contentType, serializer.serializer(type), serializer)
}
