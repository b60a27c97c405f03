/*
 * Converts feed data into vertical player stories, and those stories into playable media items.
 * The feed conversion resolves the image URLs, turns chapter seconds into a millisecond clip
 * window and duration, and derives hashtags and the author. toPlayableItem then passes that window
 * and duration to playback, keyed by the story's content identity.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.model

import com.telverio.androidsdk.internal.media.PlayableItem
import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.resolveStoryPosterUrl
import com.telverio.androidsdk.internal.ui.resolveStoryThumbnailUrl
import kotlin.math.roundToLong

/**
 * Includes posterUrl alongside the id and publish date, so a changed poster URL gives a different
 * identity.
 */
internal val VerticalPlayerStory.posterIdentity: VerticalPlayerPosterIdentity
    get() = VerticalPlayerPosterIdentity(id, lastPublishDate, posterUrl)

internal fun VerticalPlayerStory.toPlayableItem(): PlayableItem = PlayableItem(
    id = contentIdentity.mediaKey,
    playbackUri = contentIdentity.versionedUrl(videoUrl),
    clipStartMs = clipStartMs,
    clipEndMs = clipEndMs,
    durationMs = durationMs,
    hasSound = hasSound,
)

internal fun FeedValue.toVerticalPlayerStory(): VerticalPlayerStory {
    val resolvedPosterUrl = resolveStoryPosterUrl(
        posterPath = poster,
        lastPublishDate = lastPublishDate,
    ).orEmpty()
    val resolvedThumbnailUrl = resolveStoryThumbnailUrl(
        videoUrl = url,
        posterPath = poster,
        thumbnailPath = urlImage,
        lastPublishDate = lastPublishDate,
    ).orEmpty()
    // The clip runs from the earliest chapter start to the latest chapter end; chapters (2.0, 5.5)
    // and (1.0, 3.0) give start 1000, end 5500 and duration 4500.
    val clipStart = chapters.minOfOrNull { it.first }?.secondsToMs() ?: 0L
    val clipEnd = chapters.maxOfOrNull { it.second }?.secondsToMs()
    // With no chapters, start is 0, end is null and duration falls to the 1000 ms floor.
    val computedDuration = maxOf(1_000L, (clipEnd ?: 0L) - clipStart)

    return VerticalPlayerStory(
        id = id,
        analyticsId = analyticsId,
        videoUrl = url,
        thumbnailUrl = resolvedThumbnailUrl,
        posterUrl = resolvedPosterUrl,
        title = title,
        label = label,
        hashtags = title.split(" ").filter { it.startsWith("#") },
        soundtrack = null,
        author = VerticalPlayerAuthor(
            analyticsId,
            label.ifBlank { title },
            urlImage,
            false,
        ),
        stats = VerticalPlayerStats(0L, 0L, 0L),
        chapters = chapters,
        interactions = interactions,
        durationMs = computedDuration,
        clipStartMs = clipStart,
        clipEndMs = clipEnd?.takeIf { it > clipStart },
        hasSound = hasSound,
        position = position,
        lastPublishDate = lastPublishDate,
    )
}

/**
 * Negative seconds clamp to 0, and 2.5f becomes 2500.
 */
private fun Float.secondsToMs(): Long = (this * 1000f).roundToLong().coerceAtLeast(0L)
