/*
 * Defines the Room database for story, alias, story-with-alias and widget entities at schema
 * version 24, with a stories DAO and a migration from version 23.
 */
package com.telverio.androidsdk.internal.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telverio.androidsdk.internal.data.local.dao.StoriesDao
import com.telverio.androidsdk.internal.data.model.AliasEntity
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.StoryWithAlias
import com.telverio.androidsdk.internal.data.model.WidgetEntity

@Database(
    entities = [
        StoryEntity::class,
        AliasEntity::class,
        StoryWithAlias::class,
        WidgetEntity::class
    ],
    version = 24,
    exportSchema = false
)
internal abstract class JOINDatabase : RoomDatabase() {
    /**
     * Room generates the implementation that this accessor returns.
     */
    abstract fun storiesDao(): StoriesDao

    companion object {
        /**
         * Adds nullable text columns to the stories and widgets tables. Existing rows get null, so
         * data from version 23 is kept without rebuilding either table.
         */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE stories ADD COLUMN flow_id TEXT")
                db.execSQL("ALTER TABLE widgets ADD COLUMN one_per_story_flow_ids TEXT")
            }
        }
    }
}
