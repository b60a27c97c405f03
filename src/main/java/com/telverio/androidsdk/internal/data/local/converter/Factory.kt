package com.telverio.androidsdk.internal.data.local.converter

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter

/**
 * Both overloads use the JVM name "create". They do not clash because their receiver types differ
 * in the JVM signature.
 */
@JvmName("create")
fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory = Factory(contentType, Serializer.FromString(this))

@JvmName("create")
fun BinaryFormat.asConverterFactory(contentType: MediaType): Converter.Factory = Factory(contentType, Serializer.FromBytes(this))
