/*
 * Picks an image URL for a story's poster or thumbnail. It takes the first usable candidate from
 * the preferred paths, then a poster path derived from a "story.mp4" URL, then a thumbnail guessed
 * by rewriting the video URL. Relative paths are then made absolute on the stories asset host, and
 * the publish timestamp is appended as a "t" query parameter.
 */
package com.telverio.androidsdk.internal.ui

import java.util.Locale

internal fun String.isVideoUrl(): Boolean {
    if (isBlank()) return false
    return contains(".mp4", ignoreCase = true) ||
        contains("videos.media-host.example")
}

/**
 * The replacements run in order, so "short-sd" must come before "short"; otherwise "short-sd"
 * would become "video-thumbnail-sd". The regex changes only a ".mp4" followed by a query or the
 * end of the string, e.g. "a.mp4?x=1" becomes "a.jpg?x=1".
 */
internal fun String.getThumbnailFromVideoUrl(): String =
    replace("videos.media-host.example", "images.media-host.example")
        .replace("optimized/mp4/short-sd", "video-thumbnail")
        .replace("optimized/mp4/short", "video-thumbnail")
        .replace("trimmed/", "video-thumbnail-")
        .replace(Regex("""\.mp4(?=\?|$)""", RegexOption.IGNORE_CASE), ".jpg")

internal fun String.getPosterFirstFromStoryUrl(): String? {
    if (isBlank()) return null
    // Matches "story.mp4" at the end along with any query string, and the replacement drops that
    // query, so "a/story.mp4?v=2" becomes "a/poster-first.jpg".
    val storyVideoPattern = Regex("""story\.mp4(?:\?.*)?$""", RegexOption.IGNORE_CASE)
    if (!storyVideoPattern.containsMatchIn(this)) return null
    return storyVideoPattern.replace(this, "poster-first.jpg")
}

internal fun resolveStoryPosterUrl(
    posterPath: String?,
    lastPublishDate: Long,
): String? = resolveStoryImageUrl(
    preferredPaths = listOf(posterPath),
    derivedPath = null,
    fallbackPath = null,
    lastPublishDate = lastPublishDate,
)

internal fun resolveStoryThumbnailUrl(
    videoUrl: String,
    posterPath: String?,
    thumbnailPath: String?,
    lastPublishDate: Long,
): String? = resolveStoryImageUrl(
    preferredPaths = listOf(thumbnailPath, posterPath),
    derivedPath = videoUrl.getPosterFirstFromStoryUrl(),
    fallbackPath = videoUrl.getThumbnailFromVideoUrl(),
    lastPublishDate = lastPublishDate,
)

private fun resolveStoryImageUrl(
    preferredPaths: List<String?>,
    derivedPath: String?,
    fallbackPath: String?,
    lastPublishDate: Long,
): String? {
    // Every stage skips blank values and paths ending in a video extension, so a poster path that
    // is itself a video falls through to the next source; the result is null only when all sources
    // fail.
    val imagePath = preferredPaths.firstOrNull { !it.isNullOrBlank() && !it.isVideoAssetUrl() }
        ?: derivedPath?.takeIf { it.isNotBlank() && !it.isVideoAssetUrl() }
        ?: fallbackPath?.takeIf { it.isNotBlank() && !it.isVideoAssetUrl() }
        ?: return null

    return imagePath.resolveStoriesAssetUrl().appendPublishDate(lastPublishDate)
}

private fun String.isVideoAssetUrl(): Boolean {
    // Query and fragment are stripped first, so "clip.MP4?x=1" still counts as video.
    val path = substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
    return path.endsWith(".mp4") ||
        path.endsWith(".m4v") ||
        path.endsWith(".mov") ||
        path.endsWith(".webm") ||
        path.endsWith(".m3u8")
}

private fun String.resolveStoriesAssetUrl(): String =
    if (startsWith("https://", ignoreCase = true) || startsWith("http://", ignoreCase = true)) {
        this
    } else {
        "$STORIES_ASSET_BASE_URL${removePrefix("/")}"
    }

private fun String.appendPublishDate(timestamp: Long): String {
    // A URL that already has a query gets "&", e.g. "a.jpg?s=1" becomes "a.jpg?s=1&t=5".
    val separator = if (contains("?")) "&" else "?"
    return "$this${separator}t=$timestamp"
}

private const val STORIES_ASSET_BASE_URL = "https://content.media-host.example/"
