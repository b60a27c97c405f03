package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.model.CropCssEntity
import com.telverio.androidsdk.internal.data.model.StoriesResponse
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.WidgetEntity

/**
 * Turns a container response into the rows stored for one request key: the widget settings and
 * one story per response story, in response order.
 */
internal class StoryResponseMapper {

    /**
     * Story ids join the server id and the request key, because the stories table is shared by
     * every key while a replace only clears its own key. With DERIVE_FROM_VIEWED_TAGS a story keeps
     * the read flag of the row stored for the same id and publish date; a republished story is
     * unread again.
     */
    suspend fun map(
        response: StoriesResponse,
        alias: String,
        requestKey: String,
        legacyRequestKey: String,
        readMappingPolicy: StoryReadMappingPolicy,
        initializeStoriesForFetch: suspend (String) -> List<StoryEntity>,
    ): MappedStoriesResponse {
        val widgetId = response.id.orEmpty()
        val readIds = if (readMappingPolicy == StoryReadMappingPolicy.DERIVE_FROM_VIEWED_TAGS) {
            initializeStoriesForFetch(requestKey)
                .filter { it.isRead }
                .mapTo(mutableSetOf()) { "${it.id}_${it.lastPublishDate}" }
        } else {
            emptySet()
        }
        val stories = response.stories.orEmpty().mapIndexed { index, value ->
            val id = "${value.id}-$requestKey"
            val cover = value.coverObjects
            StoryEntity(
                id = id,
                storyVersion = value.version ?: response.version.orEmpty(),
                widgetId = widgetId,
                flowId = value.flowId,
                analyticsId = value.id,
                lastPublishDate = value.lastPublishDate,
                url = value.url.orEmpty(),
                title = value.title.orEmpty(),
                label = value.containersLabel.orEmpty(),
                thumbnail = cover?.thumbnail.orEmpty(),
                poster = value.postersPath?.firstFrame.orEmpty(),
                // The cover lists its formats; a video cover is told by "mp4".
                coverType = cover?.type?.firstOrNull { it.equals("mp4", ignoreCase = true) }
                    ?: cover?.type?.firstOrNull().orEmpty(),
                chapters = value.chapters.orEmpty().map { chapter ->
                    Pair(chapter.timing?.start ?: 0f, chapter.timing?.end ?: 0f)
                },
                interactions = value.interactions.orEmpty(),
                position = index,
                isRead = "${id}_${value.lastPublishDate}" in readIds,
                hasSound = value.hasSound ?: false,
                hasSubtitles = value.hasSubtitles ?: false,
                cropCss = cover?.cropCss?.let {
                    CropCssEntity(it.transform, it.transformOrigin, it.objectPosition)
                },
                maxVideosCover = response.maxVideosCover,
            )
        }
        val widget = WidgetEntity(
            id = widgetId,
            widgetVersion = response.version.orEmpty(),
            alias = alias,
            showPlayButton = response.showPlayButton,
            showFeedStoryCoverAndTitle = response.showFeedStoryCoverAndTitle,
            spacing = response.spacing,
            borderColors = response.borderColors,
            reorderedReadStories = response.reorderedReadStories,
            playIcon = response.playIcon,
            borderColor = response.borderColor,
            enableRead = response.enableRead,
            borderRadius = response.borderRadius,
            showLabels = response.showLabels,
            playerBorderRadius = response.playerBorderRadius,
            playerType = response.playerType,
            onePerStoryFlowIds = response.flowCarouselBubbleModes?.onePerStory,
            slotsMatched = response.slotsMatched ?: emptyList(),
            disabled = response.disabled,
        )
        return MappedStoriesResponse(stories, widget)
    }
}
