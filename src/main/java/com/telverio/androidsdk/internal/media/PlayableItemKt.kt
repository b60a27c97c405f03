/*
 * Appends a t parameter to the URI, so "a?x=1" with 5 becomes "a?x=1&t=5". A blank URI is returned
 * unchanged.
 */
@file:JvmName("PlayableItemKt")

package com.telverio.androidsdk.internal.media

internal fun versionedMediaUri(baseUri: String, lastPublishDate: Long): String {
    if (baseUri.isBlank()) return baseUri
    val separator = if ('?' in baseUri) '&' else '?'
    return "$baseUri${separator}t=$lastPublishDate"
}
