/*
 * Stores the same three optional crop values as a Room table row; it is also serializable, but
 * without SerialName its keys stay camelCase, unlike CropCss.
 */
package com.telverio.androidsdk.internal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import kotlinx.serialization.Serializable

@Entity(
    tableName = "cross_css_entity",
)
@Serializable
data class CropCssEntity(
    @ColumnInfo(name = "transform")
    val transform: String? = null,
    @ColumnInfo(name = "transformOrigin")
    val transformOrigin: String? = null,
    @ColumnInfo(name = "objectPosition")
    val objectPosition: String? = null,
)
