/*
 * Stores widgets, stories and the links between stories and alias strings in a Room database, and
 * reads one alias's stories back in position order. The two transactional methods build on the
 * single queries so that replacing or clearing an alias's stories happens as one unit. A story
 * linked to several aliases survives when one of those aliases is cleared. A validateCurrent
 * callback that throws makes Room roll back every write in that transaction.
 */
package com.telverio.androidsdk.internal.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.telverio.androidsdk.internal.data.model.AliasEntity
import com.telverio.androidsdk.internal.data.model.StoryEntity
import com.telverio.androidsdk.internal.data.model.StoryWithAlias
import com.telverio.androidsdk.internal.data.model.WidgetEntity

@Dao
internal interface StoriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWidget(widget: WidgetEntity)

    @Query("SELECT * FROM widgets WHERE widget_id = :widgetId")
    suspend fun getWidget(widgetId: String): WidgetEntity?

    @Query("SELECT * FROM widgets WHERE alias = :alias ORDER BY rowid DESC LIMIT 1")
    suspend fun getLatestWidgetByAlias(alias: String): WidgetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStories(stories: List<StoryEntity>)

    /**
     * Stories are reached through the rel_story_alias and alias tables, so a stored story with no
     * relation row for this alias is not returned.
     */
    @Query(
        "SELECT stories.* FROM stories " +
            "INNER JOIN rel_story_alias ON stories.story_id = rel_story_alias.feed_story_id " +
            "INNER JOIN alias ON rel_story_alias.feed_alias_id = alias.alias " +
            "WHERE alias.alias = :alias " +
            "ORDER BY stories.position ASC",
    )
    suspend fun getStories(alias: String): List<StoryEntity>

    @Query("SELECT * FROM stories WHERE story_id = :storyId")
    suspend fun getStory(storyId: String): StoryEntity?

    @Query("SELECT COUNT(*) FROM stories")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlias(aliasEntity: AliasEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStoriesWithAlias(storiesWithAlias: List<StoryWithAlias>)

    @Query("DELETE FROM stories")
    suspend fun deleteStories()

    /**
     * Removes a story only if no other alias links to it. For example, story S linked to aliases A
     * and B is kept when A is cleared, and only A's relation row goes on the next call.
     */
    @Query(
        "DELETE FROM stories WHERE story_id IN " +
            "(SELECT stories.story_id FROM stories " +
            "INNER JOIN rel_story_alias ON stories.story_id = rel_story_alias.feed_story_id " +
            "INNER JOIN alias ON rel_story_alias.feed_alias_id = alias.alias " +
            "WHERE alias.alias = :aliasWithParams) " +
            "AND story_id NOT IN (SELECT feed_story_id FROM rel_story_alias " +
            "WHERE feed_alias_id != :aliasWithParams)",
    )
    suspend fun deleteStoriesByAlias(aliasWithParams: String)

    @Query("DELETE FROM rel_story_alias WHERE feed_alias_id = :aliasWithParams")
    suspend fun deleteStoryRelationsByAlias(aliasWithParams: String)

    // validateCurrent runs before and after the writes so a stale caller can abort the transaction
    @Transaction
    suspend fun replaceStoriesForAlias(
        aliasWithParams: String,
        widget: WidgetEntity,
        stories: List<StoryEntity>,
        validateCurrent: () -> Unit = {},
    ) {
        validateCurrent()
        insertWidget(widget)
        // The stories must be deleted before the relation rows, because this query finds its
        // stories through those rows; in the opposite order it would match nothing.
        deleteStoriesByAlias(aliasWithParams)
        deleteStoryRelationsByAlias(aliasWithParams)
        // REPLACE overwrites any existing row with the same key, including stories that other
        // aliases still link to.
        insertStories(stories)
        insertAlias(AliasEntity(aliasWithParams))
        insertStoriesWithAlias(stories.map { StoryWithAlias(it.id, aliasWithParams) })
        validateCurrent()
    }

    @Transaction
    suspend fun clearStoriesForAlias(
        aliasWithParams: String,
        validateCurrent: () -> Unit = {},
    ) {
        validateCurrent()
        // The same order as in replaceStoriesForAlias is needed: stories first, then the relation
        // rows they are found through.
        deleteStoriesByAlias(aliasWithParams)
        deleteStoryRelationsByAlias(aliasWithParams)
        validateCurrent()
    }
}
