/*
 * Room entity for a table named alias, one row per unique alias string.
 */
package com.telverio.androidsdk.internal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alias")
data class AliasEntity (
    @PrimaryKey
    @ColumnInfo(name = "alias")
    val alias: String
)
