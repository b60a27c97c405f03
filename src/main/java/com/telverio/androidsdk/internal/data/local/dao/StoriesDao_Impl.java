/*
 * Stores story widgets, stories, aliases and story-to-alias link rows in a Room SQLite database
 * and reads them back as entity objects; each data method is a suspend function driven through a
 * Continuation. Writes go through insertion adapters or reusable delete statements, each run
 * inside its own transaction on Room's write path, while reads acquire a pooled query, walk a
 * cursor and rebuild entities column by column. A shared Converters instance turns list and object
 * fields into TEXT on the way in and back into objects on the way out, so both directions must
 * stay in step. Stories are reached by alias only through rel_story_alias and the alias table, so
 * getStories sees a story only after insertStories, insertAlias and insertStoriesWithAlias have
 * all written their rows. The replace and clear operations run the interface's own default bodies
 * inside one transaction.
 */
package com.telverio.androidsdk.internal.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telverio.androidsdk.internal.data.local.converter.Converters;
import com.telverio.androidsdk.internal.data.model.AliasEntity;
import com.telverio.androidsdk.internal.data.model.CropCssEntity;
import com.telverio.androidsdk.internal.data.model.Interaction;
import com.telverio.androidsdk.internal.data.model.StoryEntity;
import com.telverio.androidsdk.internal.data.model.StoryWithAlias;
import com.telverio.androidsdk.internal.data.model.WidgetEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

/**
 * Implements StoriesDao against a single RoomDatabase. Column names in every INSERT and SELECT
 * here are spelled out by hand, so a schema change must be mirrored in the insert column lists, in
 * the bind indices and in the getColumnIndexOrThrow lookups, or reads fail at run time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StoriesDao_Impl implements StoriesDao {
  // Every adapter, shared statement and query below is built on this one database. The
  // beginTransaction and endTransaction calls in the write methods act on it, so all statements
  // issued between them commit or roll back together.
  private final RoomDatabase __db;

  // One converter instance is used by all bind and read paths. Its to* methods turn lists and
  // objects into TEXT, and the matching from* methods turn that text back. A value written through
  // an adapter only reads back correctly in getWidget, getLatestWidgetByAlias, getStories or
  // getStory if each pair is an exact inverse.
  private final Converters __converters = new Converters();

  // Writes a WidgetEntity as one row of the widgets table; used only by insertWidget.
  private final EntityInsertionAdapter<WidgetEntity> __insertionAdapterOfWidgetEntity;

  // Writes StoryEntity rows into the stories table; used by insertStories for a whole list at
  // once.
  private final EntityInsertionAdapter<StoryEntity> __insertionAdapterOfStoryEntity;

  // Writes the single alias column of the alias table; the alias joins in getStories and in the
  // alias delete need a row here to match anything.
  private final EntityInsertionAdapter<AliasEntity> __insertionAdapterOfAliasEntity;

  // Writes link rows that pair a story id with an alias id; these rows are the only route from an
  // alias to its stories.
  private final EntityInsertionAdapter<StoryWithAlias> __insertionAdapterOfStoryWithAlias;

  // A SharedSQLiteStatement compiles its SQL once and hands out the compiled statement through
  // acquire. Each user must call release in a finally block, or later callers cannot reuse the
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStories;

  // Shared statement with two placeholders; deleteStoriesByAlias binds both to the same alias
  // string before running it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStoriesByAlias;

  // Shared statement with one placeholder that removes only link rows for an alias; stories
  // themselves are untouched.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStoryRelationsByAlias;

  // Builds every adapter and shared statement up front against the given database. No SQL runs
  // here: each createQuery is only called when an adapter or statement is first used.
  public StoriesDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetEntity = new EntityInsertionAdapter<WidgetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eighteen columns and eighteen placeholders; the bind method below fills them by position
        // 1 to 18 in this same order. With OR REPLACE, a row that collides on a unique or primary
        // key is removed and the new row written, instead of the insert failing.
        return "INSERT OR REPLACE INTO `widgets` (`widget_id`,`widget_version`,`alias`,`showPlayButton`,`showFeedStoryCoverAndTitle`,`spacing`,`borderColors`,`reorderedReadStories`,`playIcon`,`borderColor`,`enableRead`,`borderRadius`,`showLabels`,`playerBorderRadius`,`playerType`,`one_per_story_flow_ids`,`slotsMatched`,`disabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final WidgetEntity entity) {
        // The id, version and alias are bound with bindString and no null branch, so the entity
        // must supply non-null values for these three columns.
        stmt.bindString(1, entity.getId());
        stmt.bindString(2, entity.getWidgetVersion());
        stmt.bindString(3, entity.getAlias());
        // Nullable Booleans are stored as integers with a third state: TRUE becomes 1, FALSE
        // becomes 0 and null becomes SQL NULL. The read methods reverse this with isNull and a !=
        // 0 test, so all three states survive a round trip.
        final Integer _tmp;
        _tmp = entity.getShowPlayButton() == null ? null : (entity.getShowPlayButton() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Integer _tmp_1;
        _tmp_1 = entity.getShowFeedStoryCoverAndTitle() == null ? null : (entity.getShowFeedStoryCoverAndTitle() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Spacing is a nullable Integer; a null is kept as SQL NULL rather than collapsing to 0,
        // which would read back as a real spacing of 0.
        if (entity.getSpacing() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, entity.getSpacing());
        }
        // Border colours are nested lists turned into text by the converter. If the converter
        // returns null, the column gets NULL and the read side skips the converter and yields
        // null.
        final String _tmp_2 = __converters.toStringBorderColors(entity.getBorderColors());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final Integer _tmp_3;
        _tmp_3 = entity.getReorderedReadStories() == null ? null : (entity.getReorderedReadStories() ? 1 : 0);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_3);
        }
        // The play icon is a plain nullable string and needs no converter.
        if (entity.getPlayIcon() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getPlayIcon());
        }
        // The single border colour uses its own converter pair, separate from the nested
        // borderColors list above; toStringBorderColor and fromStringBorderColor must agree.
        final String _tmp_4 = __converters.toStringBorderColor(entity.getBorderColor());
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_4);
        }
        final Integer _tmp_5;
        _tmp_5 = entity.getEnableRead() == null ? null : (entity.getEnableRead() ? 1 : 0);
        if (_tmp_5 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_5);
        }
        // Both radius values are nullable Integers bound as long, following the same null-to-NULL
        // rule as spacing.
        if (entity.getBorderRadius() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, entity.getBorderRadius());
        }
        final Integer _tmp_6;
        _tmp_6 = entity.getShowLabels() == null ? null : (entity.getShowLabels() ? 1 : 0);
        if (_tmp_6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_6);
        }
        if (entity.getPlayerBorderRadius() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, entity.getPlayerBorderRadius());
        }
        // Player type is a nullable string stored as is.
        if (entity.getPlayerType() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, entity.getPlayerType());
        }
        // The flow id list and the slotsMatched list share one converter pair,
        // toStringListStringSlots on write and fromListStringSlots on read.
        final String _tmp_7 = __converters.toStringListStringSlots(entity.getOnePerStoryFlowIds());
        if (_tmp_7 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_7);
        }
        // Unlike the flow id list, slotsMatched has no null branch: the converter result goes
        // straight into bindString, so it must be a non-null string. The read methods also throw
        // an IllegalStateException if this column decodes to a null list.
        final String _tmp_8 = __converters.toStringListStringSlots(entity.getSlotsMatched());
        stmt.bindString(17, _tmp_8);
        final Integer _tmp_9;
        // The disabled flag follows the same three-state Boolean encoding as the other widget
        // flags.
        _tmp_9 = entity.getDisabled() == null ? null : (entity.getDisabled() ? 1 : 0);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_9);
        }
      }
    };
    this.__insertionAdapterOfStoryEntity = new EntityInsertionAdapter<StoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty columns and twenty placeholders, filled by position 1 to 20 below. OR REPLACE
        // means saving a story whose key already exists overwrites the old row rather than
        // aborting the insert.
        return "INSERT OR REPLACE INTO `stories` (`story_id`,`story_version`,`widget_id`,`flow_id`,`analyticsId`,`lastPublishDate`,`url`,`title`,`label`,`thumbnail`,`poster`,`coverType`,`chapters`,`interactions`,`position`,`isRead`,`hasSound`,`hasSubtitles`,`cropCss`,`maxVideosCover`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final StoryEntity entity) {
        // Story id, version and widget id are bound with no null branch, so the entity must carry
        // non-null values for them.
        stmt.bindString(1, entity.getId());
        stmt.bindString(2, entity.getStoryVersion());
        stmt.bindString(3, entity.getWidgetId());
        // The flow id is the only nullable plain string among the story columns; null is stored as
        // SQL NULL.
        if (entity.getFlowId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getFlowId());
        }
        // The analytics id and the text columns from url to coverType are all bound without null
        // checks and so must be non-null.
        stmt.bindString(5, entity.getAnalyticsId());
        // The publish date is a primitive long bound directly; it can never be NULL in the table.
        stmt.bindLong(6, entity.getLastPublishDate());
        stmt.bindString(7, entity.getUrl());
        stmt.bindString(8, entity.getTitle());
        stmt.bindString(9, entity.getLabel());
        stmt.bindString(10, entity.getThumbnail());
        stmt.bindString(11, entity.getPoster());
        stmt.bindString(12, entity.getCoverType());
        // Chapters, a list of float pairs, are turned into text with no null branch, so the
        // converter must return a non-null string here.
        final String _tmp = __converters.toString(entity.getChapters());
        stmt.bindString(13, _tmp);
        // Interactions are converted the same way and must also produce non-null text; getStories
        // and getStory throw if this column decodes to a null list.
        final String _tmp_1 = __converters.toStringInteraction(entity.getInteractions());
        stmt.bindString(14, _tmp_1);
        // Position is a primitive int; getStories sorts by this column, so it decides the order in
        // which stories for an alias come back.
        stmt.bindLong(15, entity.getPosition());
        // The three story flags are primitive booleans, so they are always written as 1 or 0 and
        // never as NULL. For example, isRead true binds 1 and reads back as true through the != 0
        // test.
        final int _tmp_2 = entity.isRead() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        final int _tmp_3 = entity.getHasSound() ? 1 : 0;
        stmt.bindLong(17, _tmp_3);
        final int _tmp_4 = entity.getHasSubtitles() ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
        // The crop settings object is optional: a null converter result is stored as NULL.
        final String _tmp_5 = __converters.toStringCropCss(entity.getCropCss());
        if (_tmp_5 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_5);
        }
        // The maximum cover video count is a nullable Integer; null stays NULL instead of becoming
        // 0.
        if (entity.getMaxVideosCover() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, entity.getMaxVideosCover());
        }
      }
    };
    this.__insertionAdapterOfAliasEntity = new EntityInsertionAdapter<AliasEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The alias table holds only the alias string. With OR REPLACE, writing an alias that hits
        // a uniqueness constraint replaces the old row instead of failing the surrounding
        // transaction.
        return "INSERT OR REPLACE INTO `alias` (`alias`) VALUES (?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AliasEntity entity) {
        stmt.bindString(1, entity.getAlias());
      }
    };
    this.__insertionAdapterOfStoryWithAlias = new EntityInsertionAdapter<StoryWithAlias>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Each link row pairs feed_story_id with feed_alias_id. getStories joins stories to alias
        // through these two columns, so a story without a link row is invisible to alias lookups.
        return "INSERT OR REPLACE INTO `rel_story_alias` (`feed_story_id`,`feed_alias_id`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final StoryWithAlias entity) {
        stmt.bindString(1, entity.getStoryId());
        stmt.bindString(2, entity.getAliasId());
      }
    };
    // The statement has no WHERE clause, so it empties the stories table for every alias. It does
    // not touch the rel_story_alias or alias tables.
    this.__preparedStmtOfDeleteStories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM stories";
        return _query;
      }
    };
    // Example with both placeholders set to "a": story S is linked to "a" and "b", story T only to
    // "a". The first subquery yields S and T; the second yields S because of its "b" link; so only
    // T is deleted.
    this.__preparedStmtOfDeleteStoriesByAlias = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery reaches stories only through rel_story_alias and alias. It therefore
        // matches nothing once this alias's relation rows are gone, or if the alias row was never
        // inserted. Run it before deleteStoryRelationsByAlias. A story that is also linked to
        // another alias is kept.
        final String _query = "DELETE FROM stories WHERE story_id IN (SELECT stories.story_id FROM stories INNER JOIN rel_story_alias ON stories.story_id = rel_story_alias.feed_story_id INNER JOIN alias ON rel_story_alias.feed_alias_id = alias.alias WHERE alias.alias = ?) AND story_id NOT IN (SELECT feed_story_id FROM rel_story_alias WHERE feed_alias_id != ?)";
        return _query;
      }
    };
    // Removes every link row for one alias. The alias row and the stories stay in their tables, so
    // a later getStories for that alias returns an empty list.
    this.__preparedStmtOfDeleteStoryRelationsByAlias = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM rel_story_alias WHERE feed_alias_id = ?";
        return _query;
      }
    };
  }

  // Passing true to CoroutinesRoom.execute runs the callable on Room's transaction path. The
  // explicit begin and end make the insert atomic: if insert throws, setTransactionSuccessful is
  // skipped and endTransaction rolls the write back. Unit.INSTANCE is the value handed back to the
  // suspend caller.
  @Override
  public Object insertWidget(final WidgetEntity widget,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWidgetEntity.insert(widget);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The whole list is inserted in one transaction. With five stories where the third insert
  // throws, the first two are rolled back as well and nothing is kept. An empty list writes no
  // rows and still commits.
  @Override
  public Object insertStories(final List<StoryEntity> stories,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStoryEntity.insert(stories);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds one alias row in its own transaction; getStories and the alias-based delete both join on
  // this table, so they match nothing for an alias never inserted here.
  @Override
  public Object insertAlias(final AliasEntity aliasEntity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAliasEntity.insert(aliasEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes all link rows of the list in one transaction, so either every story-alias pairing in
  // the call is stored or none is. A story becomes visible to getStories for an alias only once
  // its link row and the alias row both exist.
  @Override
  public Object insertStoriesWithAlias(final List<StoryWithAlias> storiesWithAlias,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStoryWithAlias.insert(storiesWithAlias);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Wraps the interface's default replaceStoriesForAlias body in RoomDatabaseKt.withTransaction.
  // Calls to this DAO made inside that body join the open transaction, so if the body throws for
  // any reason, all of its writes are rolled back together. The validateCurrent function is passed
  // through unchanged.
  @Override
  public Object replaceStoriesForAlias(final String aliasWithParams, final WidgetEntity widget,
      final List<StoryEntity> stories, final Function0<Unit> validateCurrent,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> StoriesDao.DefaultImpls.replaceStoriesForAlias(StoriesDao_Impl.this, aliasWithParams, widget, stories, validateCurrent, __cont), $completion);
  }

  // Runs the interface's default clearStoriesForAlias body inside one transaction, in the same way
  // as replaceStoriesForAlias, so a partial clear is never committed when the body throws.
  @Override
  public Object clearStoriesForAlias(final String aliasWithParams,
      final Function0<Unit> validateCurrent, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> StoriesDao.DefaultImpls.clearStoriesForAlias(StoriesDao_Impl.this, aliasWithParams, validateCurrent, __cont), $completion);
  }

  // The shared statement is acquired before the transaction, and the outer finally releases it
  // whether the delete commits, rolls back or throws. The inner finally always ends the
  // transaction, so a failure never leaves one open.
  @Override
  public Object deleteStories(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStories.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteStories.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteStoriesByAlias(final String aliasWithParams,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquires the shared statement and fills its two placeholders before the transaction
        // opens; both must be bound or the statement would run with an unset parameter.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStoriesByAlias.acquire();
        int _argIndex = 1;
        // The first placeholder selects stories linked to this alias through rel_story_alias and
        // alias. The second, bound to the same value, drops from that set any story with a link to
        // a different alias.
        _stmt.bindString(_argIndex, aliasWithParams);
        _argIndex = 2;
        _stmt.bindString(_argIndex, aliasWithParams);
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows that executeUpdateDelete returns is not used; the caller
            // only learns that the call finished.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteStoriesByAlias.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteStoryRelationsByAlias(final String aliasWithParams,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binds the alias to the single placeholder; stories linked to it stay in the stories
        // table after this runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStoryRelationsByAlias.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, aliasWithParams);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteStoryRelationsByAlias.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getWidget(final String widgetId,
      final Continuation<? super WidgetEntity> $completion) {
    // Looks up one widget by its id; only the first row of the result is read.
    final String _sql = "SELECT * FROM widgets WHERE widget_id = ?";
    // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument. It is released
    // in the finally block after the cursor closes, so it must not be reused after this method
    // returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, widgetId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means the read is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WidgetEntity>() {
      @Override
      @Nullable
      public WidgetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, and getColumnIndexOrThrow throws if a name is
          // missing, so renaming a column without updating these strings breaks the read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
          final int _cursorIndexOfWidgetVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_version");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfShowPlayButton = CursorUtil.getColumnIndexOrThrow(_cursor, "showPlayButton");
          final int _cursorIndexOfShowFeedStoryCoverAndTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "showFeedStoryCoverAndTitle");
          final int _cursorIndexOfSpacing = CursorUtil.getColumnIndexOrThrow(_cursor, "spacing");
          final int _cursorIndexOfBorderColors = CursorUtil.getColumnIndexOrThrow(_cursor, "borderColors");
          final int _cursorIndexOfReorderedReadStories = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderedReadStories");
          final int _cursorIndexOfPlayIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "playIcon");
          final int _cursorIndexOfBorderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "borderColor");
          final int _cursorIndexOfEnableRead = CursorUtil.getColumnIndexOrThrow(_cursor, "enableRead");
          final int _cursorIndexOfBorderRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "borderRadius");
          final int _cursorIndexOfShowLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "showLabels");
          final int _cursorIndexOfPlayerBorderRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "playerBorderRadius");
          final int _cursorIndexOfPlayerType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerType");
          final int _cursorIndexOfOnePerStoryFlowIds = CursorUtil.getColumnIndexOrThrow(_cursor, "one_per_story_flow_ids");
          final int _cursorIndexOfSlotsMatched = CursorUtil.getColumnIndexOrThrow(_cursor, "slotsMatched");
          final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
          final WidgetEntity _result;
          // No matching row leaves moveToFirst false, and the method then returns null rather than
          // throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpWidgetVersion;
            _tmpWidgetVersion = _cursor.getString(_cursorIndexOfWidgetVersion);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final Boolean _tmpShowPlayButton;
            final Integer _tmp;
            // isNull is checked before getInt because getInt returns 0 for a NULL cell, which
            // would turn an unset flag into false. For example, a NULL showPlayButton reads back
            // as null, while a stored 0 reads back as false.
            if (_cursor.isNull(_cursorIndexOfShowPlayButton)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfShowPlayButton);
            }
            _tmpShowPlayButton = _tmp == null ? null : _tmp != 0;
            final Boolean _tmpShowFeedStoryCoverAndTitle;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfShowFeedStoryCoverAndTitle)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfShowFeedStoryCoverAndTitle);
            }
            _tmpShowFeedStoryCoverAndTitle = _tmp_1 == null ? null : _tmp_1 != 0;
            final Integer _tmpSpacing;
            if (_cursor.isNull(_cursorIndexOfSpacing)) {
              _tmpSpacing = null;
            } else {
              _tmpSpacing = _cursor.getInt(_cursorIndexOfSpacing);
            }
            final List<List<Integer>> _tmpBorderColors;
            final String _tmp_2;
            // A NULL text column becomes null directly and never reaches the converter, so the
            // converter only ever sees real stored text.
            if (_cursor.isNull(_cursorIndexOfBorderColors)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfBorderColors);
            }
            if (_tmp_2 == null) {
              _tmpBorderColors = null;
            } else {
              _tmpBorderColors = __converters.fromStringBorderColors(_tmp_2);
            }
            final Boolean _tmpReorderedReadStories;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfReorderedReadStories)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfReorderedReadStories);
            }
            _tmpReorderedReadStories = _tmp_3 == null ? null : _tmp_3 != 0;
            final String _tmpPlayIcon;
            if (_cursor.isNull(_cursorIndexOfPlayIcon)) {
              _tmpPlayIcon = null;
            } else {
              _tmpPlayIcon = _cursor.getString(_cursorIndexOfPlayIcon);
            }
            final List<Integer> _tmpBorderColor;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfBorderColor)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfBorderColor);
            }
            if (_tmp_4 == null) {
              _tmpBorderColor = null;
            } else {
              _tmpBorderColor = __converters.fromStringBorderColor(_tmp_4);
            }
            final Boolean _tmpEnableRead;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfEnableRead)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfEnableRead);
            }
            _tmpEnableRead = _tmp_5 == null ? null : _tmp_5 != 0;
            final Integer _tmpBorderRadius;
            if (_cursor.isNull(_cursorIndexOfBorderRadius)) {
              _tmpBorderRadius = null;
            } else {
              _tmpBorderRadius = _cursor.getInt(_cursorIndexOfBorderRadius);
            }
            final Boolean _tmpShowLabels;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfShowLabels)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowLabels);
            }
            _tmpShowLabels = _tmp_6 == null ? null : _tmp_6 != 0;
            final Integer _tmpPlayerBorderRadius;
            if (_cursor.isNull(_cursorIndexOfPlayerBorderRadius)) {
              _tmpPlayerBorderRadius = null;
            } else {
              _tmpPlayerBorderRadius = _cursor.getInt(_cursorIndexOfPlayerBorderRadius);
            }
            final String _tmpPlayerType;
            if (_cursor.isNull(_cursorIndexOfPlayerType)) {
              _tmpPlayerType = null;
            } else {
              _tmpPlayerType = _cursor.getString(_cursorIndexOfPlayerType);
            }
            final List<String> _tmpOnePerStoryFlowIds;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfOnePerStoryFlowIds)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfOnePerStoryFlowIds);
            }
            if (_tmp_7 == null) {
              _tmpOnePerStoryFlowIds = null;
            } else {
              _tmpOnePerStoryFlowIds = __converters.fromListStringSlots(_tmp_7);
            }
            final List<String> _tmpSlotsMatched;
            final String _tmp_8;
            // slotsMatched is read with no isNull check and handed straight to the converter. A
            // null list from the converter aborts the whole read with an IllegalStateException
            // instead of building a widget with missing slots.
            _tmp_8 = _cursor.getString(_cursorIndexOfSlotsMatched);
            final List<String> _tmp_9 = __converters.fromListStringSlots(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<java.lang.String>', but it was NULL.");
            } else {
              _tmpSlotsMatched = _tmp_9;
            }
            final Boolean _tmpDisabled;
            final Integer _tmp_10;
            if (_cursor.isNull(_cursorIndexOfDisabled)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getInt(_cursorIndexOfDisabled);
            }
            _tmpDisabled = _tmp_10 == null ? null : _tmp_10 != 0;
            // The arguments follow WidgetEntity's constructor order, which matches the column
            // order of the insert adapter; a reordered constructor would silently swap fields of
            // the same type.
            _result = new WidgetEntity(_tmpId,_tmpWidgetVersion,_tmpAlias,_tmpShowPlayButton,_tmpShowFeedStoryCoverAndTitle,_tmpSpacing,_tmpBorderColors,_tmpReorderedReadStories,_tmpPlayIcon,_tmpBorderColor,_tmpEnableRead,_tmpBorderRadius,_tmpShowLabels,_tmpPlayerBorderRadius,_tmpPlayerType,_tmpOnePerStoryFlowIds,_tmpSlotsMatched,_tmpDisabled);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when mapping throws, such as
          // on the slotsMatched check above.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLatestWidgetByAlias(final String alias,
      final Continuation<? super WidgetEntity> $completion) {
    // Several widgets may share an alias; this picks the row with the highest rowid. Example:
    // widgets A (rowid 1) and B (rowid 2) share alias "x", so B is returned. Saving A again
    // through OR REPLACE deletes and rewrites it with rowid 3, and A is then returned.
    final String _sql = "SELECT * FROM widgets WHERE alias = ? ORDER BY rowid DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, alias);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WidgetEntity>() {
      @Override
      @Nullable
      public WidgetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column lookups and the row mapping below repeat those in getWidget, so a schema
          // change must update both methods.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
          final int _cursorIndexOfWidgetVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_version");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfShowPlayButton = CursorUtil.getColumnIndexOrThrow(_cursor, "showPlayButton");
          final int _cursorIndexOfShowFeedStoryCoverAndTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "showFeedStoryCoverAndTitle");
          final int _cursorIndexOfSpacing = CursorUtil.getColumnIndexOrThrow(_cursor, "spacing");
          final int _cursorIndexOfBorderColors = CursorUtil.getColumnIndexOrThrow(_cursor, "borderColors");
          final int _cursorIndexOfReorderedReadStories = CursorUtil.getColumnIndexOrThrow(_cursor, "reorderedReadStories");
          final int _cursorIndexOfPlayIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "playIcon");
          final int _cursorIndexOfBorderColor = CursorUtil.getColumnIndexOrThrow(_cursor, "borderColor");
          final int _cursorIndexOfEnableRead = CursorUtil.getColumnIndexOrThrow(_cursor, "enableRead");
          final int _cursorIndexOfBorderRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "borderRadius");
          final int _cursorIndexOfShowLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "showLabels");
          final int _cursorIndexOfPlayerBorderRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "playerBorderRadius");
          final int _cursorIndexOfPlayerType = CursorUtil.getColumnIndexOrThrow(_cursor, "playerType");
          final int _cursorIndexOfOnePerStoryFlowIds = CursorUtil.getColumnIndexOrThrow(_cursor, "one_per_story_flow_ids");
          final int _cursorIndexOfSlotsMatched = CursorUtil.getColumnIndexOrThrow(_cursor, "slotsMatched");
          final int _cursorIndexOfDisabled = CursorUtil.getColumnIndexOrThrow(_cursor, "disabled");
          final WidgetEntity _result;
          // Returns null when no widget carries this alias.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpWidgetVersion;
            _tmpWidgetVersion = _cursor.getString(_cursorIndexOfWidgetVersion);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final Boolean _tmpShowPlayButton;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfShowPlayButton)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfShowPlayButton);
            }
            _tmpShowPlayButton = _tmp == null ? null : _tmp != 0;
            final Boolean _tmpShowFeedStoryCoverAndTitle;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfShowFeedStoryCoverAndTitle)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfShowFeedStoryCoverAndTitle);
            }
            _tmpShowFeedStoryCoverAndTitle = _tmp_1 == null ? null : _tmp_1 != 0;
            final Integer _tmpSpacing;
            if (_cursor.isNull(_cursorIndexOfSpacing)) {
              _tmpSpacing = null;
            } else {
              _tmpSpacing = _cursor.getInt(_cursorIndexOfSpacing);
            }
            final List<List<Integer>> _tmpBorderColors;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfBorderColors)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfBorderColors);
            }
            if (_tmp_2 == null) {
              _tmpBorderColors = null;
            } else {
              _tmpBorderColors = __converters.fromStringBorderColors(_tmp_2);
            }
            final Boolean _tmpReorderedReadStories;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfReorderedReadStories)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfReorderedReadStories);
            }
            _tmpReorderedReadStories = _tmp_3 == null ? null : _tmp_3 != 0;
            final String _tmpPlayIcon;
            if (_cursor.isNull(_cursorIndexOfPlayIcon)) {
              _tmpPlayIcon = null;
            } else {
              _tmpPlayIcon = _cursor.getString(_cursorIndexOfPlayIcon);
            }
            final List<Integer> _tmpBorderColor;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfBorderColor)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfBorderColor);
            }
            if (_tmp_4 == null) {
              _tmpBorderColor = null;
            } else {
              _tmpBorderColor = __converters.fromStringBorderColor(_tmp_4);
            }
            final Boolean _tmpEnableRead;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfEnableRead)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfEnableRead);
            }
            _tmpEnableRead = _tmp_5 == null ? null : _tmp_5 != 0;
            final Integer _tmpBorderRadius;
            if (_cursor.isNull(_cursorIndexOfBorderRadius)) {
              _tmpBorderRadius = null;
            } else {
              _tmpBorderRadius = _cursor.getInt(_cursorIndexOfBorderRadius);
            }
            final Boolean _tmpShowLabels;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfShowLabels)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfShowLabels);
            }
            _tmpShowLabels = _tmp_6 == null ? null : _tmp_6 != 0;
            final Integer _tmpPlayerBorderRadius;
            if (_cursor.isNull(_cursorIndexOfPlayerBorderRadius)) {
              _tmpPlayerBorderRadius = null;
            } else {
              _tmpPlayerBorderRadius = _cursor.getInt(_cursorIndexOfPlayerBorderRadius);
            }
            final String _tmpPlayerType;
            if (_cursor.isNull(_cursorIndexOfPlayerType)) {
              _tmpPlayerType = null;
            } else {
              _tmpPlayerType = _cursor.getString(_cursorIndexOfPlayerType);
            }
            final List<String> _tmpOnePerStoryFlowIds;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfOnePerStoryFlowIds)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfOnePerStoryFlowIds);
            }
            if (_tmp_7 == null) {
              _tmpOnePerStoryFlowIds = null;
            } else {
              _tmpOnePerStoryFlowIds = __converters.fromListStringSlots(_tmp_7);
            }
            final List<String> _tmpSlotsMatched;
            final String _tmp_8;
            // As in getWidget, an undecodable or null slotsMatched value fails the whole lookup
            // with an IllegalStateException.
            _tmp_8 = _cursor.getString(_cursorIndexOfSlotsMatched);
            final List<String> _tmp_9 = __converters.fromListStringSlots(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<java.lang.String>', but it was NULL.");
            } else {
              _tmpSlotsMatched = _tmp_9;
            }
            final Boolean _tmpDisabled;
            final Integer _tmp_10;
            if (_cursor.isNull(_cursorIndexOfDisabled)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getInt(_cursorIndexOfDisabled);
            }
            _tmpDisabled = _tmp_10 == null ? null : _tmp_10 != 0;
            _result = new WidgetEntity(_tmpId,_tmpWidgetVersion,_tmpAlias,_tmpShowPlayButton,_tmpShowFeedStoryCoverAndTitle,_tmpSpacing,_tmpBorderColors,_tmpReorderedReadStories,_tmpPlayIcon,_tmpBorderColor,_tmpEnableRead,_tmpBorderRadius,_tmpShowLabels,_tmpPlayerBorderRadius,_tmpPlayerType,_tmpOnePerStoryFlowIds,_tmpSlotsMatched,_tmpDisabled);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getStories(final String alias,
      final Continuation<? super List<StoryEntity>> $completion) {
    // Inner joins mean a story is returned only when a link row ties it to this alias and that
    // alias row exists in the alias table. Results are ordered by position ascending; for
    // positions 2, 0 and 1, the story at 0 comes first.
    final String _sql = "SELECT stories.* FROM stories INNER JOIN rel_story_alias ON stories.story_id = rel_story_alias.feed_story_id INNER JOIN alias ON rel_story_alias.feed_alias_id = alias.alias WHERE alias.alias = ? ORDER BY stories.position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, alias);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StoryEntity>>() {
      @Override
      @NonNull
      public List<StoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "story_id");
          final int _cursorIndexOfStoryVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "story_version");
          final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
          final int _cursorIndexOfFlowId = CursorUtil.getColumnIndexOrThrow(_cursor, "flow_id");
          final int _cursorIndexOfAnalyticsId = CursorUtil.getColumnIndexOrThrow(_cursor, "analyticsId");
          final int _cursorIndexOfLastPublishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPublishDate");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfCoverType = CursorUtil.getColumnIndexOrThrow(_cursor, "coverType");
          final int _cursorIndexOfChapters = CursorUtil.getColumnIndexOrThrow(_cursor, "chapters");
          final int _cursorIndexOfInteractions = CursorUtil.getColumnIndexOrThrow(_cursor, "interactions");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfHasSound = CursorUtil.getColumnIndexOrThrow(_cursor, "hasSound");
          final int _cursorIndexOfHasSubtitles = CursorUtil.getColumnIndexOrThrow(_cursor, "hasSubtitles");
          final int _cursorIndexOfCropCss = CursorUtil.getColumnIndexOrThrow(_cursor, "cropCss");
          final int _cursorIndexOfMaxVideosCover = CursorUtil.getColumnIndexOrThrow(_cursor, "maxVideosCover");
          // The list is sized from the cursor's row count. With no matches the method returns an
          // empty list, never null.
          final List<StoryEntity> _result = new ArrayList<StoryEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every joined row once and
          // ends when the cursor is exhausted.
          while (_cursor.moveToNext()) {
            final StoryEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryVersion;
            _tmpStoryVersion = _cursor.getString(_cursorIndexOfStoryVersion);
            final String _tmpWidgetId;
            _tmpWidgetId = _cursor.getString(_cursorIndexOfWidgetId);
            final String _tmpFlowId;
            if (_cursor.isNull(_cursorIndexOfFlowId)) {
              _tmpFlowId = null;
            } else {
              _tmpFlowId = _cursor.getString(_cursorIndexOfFlowId);
            }
            final String _tmpAnalyticsId;
            _tmpAnalyticsId = _cursor.getString(_cursorIndexOfAnalyticsId);
            final long _tmpLastPublishDate;
            _tmpLastPublishDate = _cursor.getLong(_cursorIndexOfLastPublishDate);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpThumbnail;
            _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpCoverType;
            _tmpCoverType = _cursor.getString(_cursorIndexOfCoverType);
            final List<Pair<Float, Float>> _tmpChapters;
            final String _tmp;
            // Chapters are read without an isNull check and passed straight to the converter;
            // whatever it returns, null included, goes into the entity unchecked.
            _tmp = _cursor.getString(_cursorIndexOfChapters);
            _tmpChapters = __converters.fromString(_tmp);
            final List<Interaction> _tmpInteractions;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfInteractions);
            // If the interactions text decodes to null, the IllegalStateException aborts the read
            // of every story for the alias, not just the one bad row.
            final List<Interaction> _tmp_2 = __converters.fromStringInteraction(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<com.telverio.androidsdk.internal.data.model.Interaction>', but it was NULL.");
            } else {
              _tmpInteractions = _tmp_2;
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final boolean _tmpIsRead;
            final int _tmp_3;
            // The flag columns are read with getInt and no null check; since the insert adapter
            // always writes 1 or 0, any non-zero value reads as true.
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpHasSound;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasSound);
            _tmpHasSound = _tmp_4 != 0;
            final boolean _tmpHasSubtitles;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasSubtitles);
            _tmpHasSubtitles = _tmp_5 != 0;
            final CropCssEntity _tmpCropCss;
            final String _tmp_6;
            // Crop settings are optional: a NULL column passes null to fromStringCropCss, whose
            // result, possibly null, is stored in the entity.
            if (_cursor.isNull(_cursorIndexOfCropCss)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfCropCss);
            }
            _tmpCropCss = __converters.fromStringCropCss(_tmp_6);
            final Integer _tmpMaxVideosCover;
            // A NULL maxVideosCover stays null instead of becoming 0, matching how the adapter
            // wrote it.
            if (_cursor.isNull(_cursorIndexOfMaxVideosCover)) {
              _tmpMaxVideosCover = null;
            } else {
              _tmpMaxVideosCover = _cursor.getInt(_cursorIndexOfMaxVideosCover);
            }
            // The arguments follow StoryEntity's constructor order, which must keep matching the
            // insert adapter's twenty columns.
            _item = new StoryEntity(_tmpId,_tmpStoryVersion,_tmpWidgetId,_tmpFlowId,_tmpAnalyticsId,_tmpLastPublishDate,_tmpUrl,_tmpTitle,_tmpLabel,_tmpThumbnail,_tmpPoster,_tmpCoverType,_tmpChapters,_tmpInteractions,_tmpPosition,_tmpIsRead,_tmpHasSound,_tmpHasSubtitles,_tmpCropCss,_tmpMaxVideosCover);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getStory(final String storyId,
      final Continuation<? super StoryEntity> $completion) {
    // Looks up a story by id alone, with no alias join, so it finds a story even when no link row
    // points to it.
    final String _sql = "SELECT * FROM stories WHERE story_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, storyId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StoryEntity>() {
      @Override
      @Nullable
      public StoryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "story_id");
          final int _cursorIndexOfStoryVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "story_version");
          final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
          final int _cursorIndexOfFlowId = CursorUtil.getColumnIndexOrThrow(_cursor, "flow_id");
          final int _cursorIndexOfAnalyticsId = CursorUtil.getColumnIndexOrThrow(_cursor, "analyticsId");
          final int _cursorIndexOfLastPublishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPublishDate");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "poster");
          final int _cursorIndexOfCoverType = CursorUtil.getColumnIndexOrThrow(_cursor, "coverType");
          final int _cursorIndexOfChapters = CursorUtil.getColumnIndexOrThrow(_cursor, "chapters");
          final int _cursorIndexOfInteractions = CursorUtil.getColumnIndexOrThrow(_cursor, "interactions");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfHasSound = CursorUtil.getColumnIndexOrThrow(_cursor, "hasSound");
          final int _cursorIndexOfHasSubtitles = CursorUtil.getColumnIndexOrThrow(_cursor, "hasSubtitles");
          final int _cursorIndexOfCropCss = CursorUtil.getColumnIndexOrThrow(_cursor, "cropCss");
          final int _cursorIndexOfMaxVideosCover = CursorUtil.getColumnIndexOrThrow(_cursor, "maxVideosCover");
          final StoryEntity _result;
          // Returns null when the id is absent; otherwise only the first row is mapped.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpStoryVersion;
            _tmpStoryVersion = _cursor.getString(_cursorIndexOfStoryVersion);
            final String _tmpWidgetId;
            _tmpWidgetId = _cursor.getString(_cursorIndexOfWidgetId);
            final String _tmpFlowId;
            if (_cursor.isNull(_cursorIndexOfFlowId)) {
              _tmpFlowId = null;
            } else {
              _tmpFlowId = _cursor.getString(_cursorIndexOfFlowId);
            }
            final String _tmpAnalyticsId;
            _tmpAnalyticsId = _cursor.getString(_cursorIndexOfAnalyticsId);
            final long _tmpLastPublishDate;
            _tmpLastPublishDate = _cursor.getLong(_cursorIndexOfLastPublishDate);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpThumbnail;
            _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpPoster;
            _tmpPoster = _cursor.getString(_cursorIndexOfPoster);
            final String _tmpCoverType;
            _tmpCoverType = _cursor.getString(_cursorIndexOfCoverType);
            final List<Pair<Float, Float>> _tmpChapters;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfChapters);
            _tmpChapters = __converters.fromString(_tmp);
            final List<Interaction> _tmpInteractions;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfInteractions);
            // A null interactions list here throws instead of returning a partly built story.
            final List<Interaction> _tmp_2 = __converters.fromStringInteraction(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<com.telverio.androidsdk.internal.data.model.Interaction>', but it was NULL.");
            } else {
              _tmpInteractions = _tmp_2;
            }
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpHasSound;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasSound);
            _tmpHasSound = _tmp_4 != 0;
            final boolean _tmpHasSubtitles;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasSubtitles);
            _tmpHasSubtitles = _tmp_5 != 0;
            final CropCssEntity _tmpCropCss;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfCropCss)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfCropCss);
            }
            _tmpCropCss = __converters.fromStringCropCss(_tmp_6);
            final Integer _tmpMaxVideosCover;
            if (_cursor.isNull(_cursorIndexOfMaxVideosCover)) {
              _tmpMaxVideosCover = null;
            } else {
              _tmpMaxVideosCover = _cursor.getInt(_cursorIndexOfMaxVideosCover);
            }
            _result = new StoryEntity(_tmpId,_tmpStoryVersion,_tmpWidgetId,_tmpFlowId,_tmpAnalyticsId,_tmpLastPublishDate,_tmpUrl,_tmpTitle,_tmpLabel,_tmpThumbnail,_tmpPoster,_tmpCoverType,_tmpChapters,_tmpInteractions,_tmpPosition,_tmpIsRead,_tmpHasSound,_tmpHasSubtitles,_tmpCropCss,_tmpMaxVideosCover);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    // Counts every row in the stories table, whatever alias or link rows exist.
    final String _sql = "SELECT COUNT(*) FROM stories";
    // The query has no placeholders, so the pooled query is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // If the cursor has no row, the method returns 0 instead of null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The result has a single column, so it is read at index 0 rather than by name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, so the database supplies no converter instances to this class; it
  // builds its own Converters in the field above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
