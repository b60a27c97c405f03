/*
 * Room join table linking stories to aliases; the composite primary key allows each story-alias
 * pair only once.
 */
package com.telverio.androidsdk.internal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "rel_story_alias",
    primaryKeys = ["feed_story_id", "feed_alias_id"]
)
data class StoryWithAlias(
    @ColumnInfo(name = "feed_story_id")
    val storyId: String,

    @ColumnInfo(name = "feed_alias_id")
    val aliasId: String
)
