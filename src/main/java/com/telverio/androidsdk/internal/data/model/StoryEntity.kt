/*
 * Defines the Room row kept in the "stories" table, one row for each story id, holding playback
 * metadata, cover images, read state and list position. Chapters, interactions and cropCss are not
 * plain column types, so Room needs type converters for them, such as those of the registered
 * Converters class.
 */
package com.telverio.androidsdk.internal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import com.telverio.androidsdk.internal.data.local.converter.Converters

/**
 * Because story_id is the primary key, a second insert with the same id conflicts unless the DAO's
 * conflict strategy replaces it. When left out, position is 0, isRead is false, and flowId,
 * cropCss and maxVideosCover are null.
 */
@Entity(tableName = "stories")
@TypeConverters(Converters::class)
internal data class StoryEntity(
    @PrimaryKey
    @ColumnInfo(name = "story_id")
    val id: String,
    @ColumnInfo(name = "story_version")
    val storyVersion: String,
    @ColumnInfo(name = "widget_id")
    val widgetId: String,
    @ColumnInfo(name = "flow_id")
    val flowId: String? = null,
    @ColumnInfo(name = "analyticsId")
    val analyticsId: String,
    @ColumnInfo(name = "lastPublishDate")
    val lastPublishDate: Long,
    @ColumnInfo(name = "url")
    val url: String,
    @ColumnInfo(name = "title")
    val title:String,
    @ColumnInfo(name = "label")
    val label:String,
    @ColumnInfo(name = "thumbnail")
    val thumbnail: String,
    @ColumnInfo(name = "poster")
    val poster: String,
    @ColumnInfo(name = "coverType")
    val coverType: String,
    @ColumnInfo(name = "chapters")
    val chapters: List<Pair<Float, Float>>,
    @ColumnInfo(name = "interactions")
    val interactions: List<Interaction>,
    @ColumnInfo(name = "position")
    val position: Int = 0,
    @ColumnInfo(name = "isRead")
    val isRead: Boolean = false,
    @ColumnInfo(name = "hasSound")
    val hasSound: Boolean,
    @ColumnInfo(name = "hasSubtitles")
    val hasSubtitles: Boolean,
    @ColumnInfo(name = "cropCss")
    val cropCss: CropCssEntity? = null,
    @ColumnInfo("maxVideosCover")
    val maxVideosCover: Int? = null
)
