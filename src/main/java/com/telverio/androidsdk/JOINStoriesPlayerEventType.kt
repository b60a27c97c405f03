/*
 * Four singleton player event kinds; sealed, so a when over them needs no else branch.
 */
package com.telverio.androidsdk

sealed interface JOINStoriesPlayerEventType {
    data object StoryPageVisible : JOINStoriesPlayerEventType
    data object StoryLastPageVisible : JOINStoriesPlayerEventType
    data object StoryClickOnCallToAction : JOINStoriesPlayerEventType
    data object StoryError : JOINStoriesPlayerEventType
}
