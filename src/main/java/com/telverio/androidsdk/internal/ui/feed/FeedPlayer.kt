package com.telverio.androidsdk.internal.ui.feed

import com.telverio.androidsdk.internal.ui.feed.model.FeedValue
import com.telverio.androidsdk.internal.ui.trigger.BaseTriggerListener

/**
 * Reports the id of the story at [position] to the trigger listener, if there is such a story.
 */
internal fun dispatchTriggerPosition(
  listener: BaseTriggerListener?,
  stories: List<FeedValue>,
  position: Int,
) {
  // A position out of range, including a negative one, sends no update.
  val storyId = stories.getOrNull(position)?.id ?: return
  listener?.updatePosition(storyId)
}

/**
 * Returns the stories in the widget's order without mutating the caller's list.
 *
 * Without an order the list is returned as is; ids that match no story are dropped.
 */
internal fun orderStoriesForWidgetSnapshot(
  stories: List<FeedValue>,
  widgetStoryOrder: List<String>?,
): List<FeedValue> {
  val storyIds = widgetStoryOrder ?: return stories
  val byId = stories.associateBy(FeedValue::id)
  // An id listed twice yields its story twice; among stories sharing an id, the last one wins.
  return storyIds.mapNotNull { id -> byId[id] }
}

/**
 * Resolves the story position to open.
 *
 * A requested id resolves to its index, or null if no story has it; otherwise the fallback is
 * clamped to the list. An empty list always resolves to null.
 */
internal fun resolveOpeningPosition(
  stories: List<FeedValue>,
  requestedStoryId: String?,
  fallbackPosition: Int,
): Int? {
  if (stories.isEmpty()) {
    return null
  }

  return if (requestedStoryId != null) {
    // A requested id never falls back: if no story matches, the result is null.
    stories.indexOfFirst { it.id == requestedStoryId }.takeIf { it >= 0 }
  } else {
    // coerceIn needs a non-empty range, hence the empty check above. With 3 stories, 7 gives 2 and
    // -1 gives 0.
    fallbackPosition.coerceIn(stories.indices)
  }
}

internal const val ENTER_ANIMATION_DURATION: Long = 150
internal const val EXIT_ANIMATION_DURATION: Long = 150
