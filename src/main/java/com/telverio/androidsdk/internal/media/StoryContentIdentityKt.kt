/*
 * Appends t=lastPublishDate to a URL, using & when a ? is already present, so "a/v.mp4?q=1" with
 * 42 becomes "a/v.mp4?q=1&t=42"; blank strings come back unchanged.
 */
@file:JvmName("StoryContentIdentityKt")

package com.telverio.androidsdk.internal.media

import kotlin.text.contains
import kotlin.text.isBlank

internal fun storyContentIdentity(
    storyId: String,
    lastPublishDate: Long,
): StoryContentIdentity = StoryContentIdentity(storyId, lastPublishDate)

internal fun String.withStoryContentVersion(lastPublishDate: Long): String =
    if (isBlank()) this else "$this${if (contains('?')) '&' else '?'}t=$lastPublishDate"
