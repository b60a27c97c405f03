/*
 * Defines the Room table "widgets", one row per widget keyed by widget_id. The class-level
 * @TypeConverters hands the list-typed columns to Converters, because Room cannot store lists
 * natively. Only id, widgetVersion, alias and slotsMatched must be supplied; every other field
 * defaults to null.
 */
package com.telverio.androidsdk.internal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.telverio.androidsdk.internal.data.local.converter.Converters

@Entity(tableName = "widgets")
@TypeConverters(Converters::class)
data class WidgetEntity(
    @PrimaryKey
    @ColumnInfo(name = "widget_id")
    val id: String,
    @ColumnInfo(name = "widget_version")
    val widgetVersion: String,
    @ColumnInfo(name = "alias")
    val alias: String,
    @ColumnInfo(name = "showPlayButton")
    val showPlayButton: Boolean? = null,
    @ColumnInfo(name = "showFeedStoryCoverAndTitle")
    val showFeedStoryCoverAndTitle: Boolean? = null,
    @ColumnInfo(name = "spacing")
    val spacing: Int? = null,
    @ColumnInfo(name = "borderColors")
    val borderColors: List<List<Int>>? = null,
    @ColumnInfo(name = "reorderedReadStories")
    val reorderedReadStories: Boolean? = null,
    @ColumnInfo(name = "playIcon")
    val playIcon: String? = null,
    @ColumnInfo(name = "borderColor")
    val borderColor: List<Int>? = null,
    @ColumnInfo(name = "enableRead")
    val enableRead: Boolean? = null,
    @ColumnInfo(name = "borderRadius")
    val borderRadius: Int? = null,
    @ColumnInfo(name = "showLabels")
    val showLabels: Boolean? = null,
    @ColumnInfo(name = "playerBorderRadius")
    val playerBorderRadius: Int? = null,
    @ColumnInfo(name = "playerType")
    val playerType: String? = null,
    @ColumnInfo(name = "one_per_story_flow_ids")
    val onePerStoryFlowIds: List<String>? = null,
    @ColumnInfo(name = "slotsMatched")
    val slotsMatched: List<String>,
    @ColumnInfo(name = "disabled")
    val disabled: Boolean? = null
)
