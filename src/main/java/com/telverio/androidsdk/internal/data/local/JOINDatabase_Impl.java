/*
 * Sets up the SQLite side of JOINDatabase for Room. createOpenHelper wraps a RoomOpenHelper
 * delegate whose callbacks create, drop, open and check the stories, alias, rel_story_alias and
 * widgets tables, then passes that callback to the SQLiteOpenHelper factory from the
 * configuration. createInvalidationTracker registers the same four table names, so queries that
 * observe them are told about writes, and clearAllTables empties all four in one transaction.
 * onOpen must run before any DAO query, because it stores the open database and starts the
 * tracker. Every caller shares a single StoriesDao_Impl, built on first request.
 */
package com.telverio.androidsdk.internal.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.telverio.androidsdk.internal.data.local.dao.StoriesDao;
import com.telverio.androidsdk.internal.data.local.dao.StoriesDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class Room.databaseBuilder loads by name for JOINDatabase: it creates and checks the four
 * tables of schema version 24 and hands out one StoriesDao_Impl. The tables are ordinary rowid
 * tables, because getLatestWidgetByAlias orders widgets by rowid; cropCss and the list columns are
 * TEXT written by Converters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JOINDatabase_Impl extends JOINDatabase {
  // A database created with another hash fails Room's integrity check instead of being misread.
  private static final String IDENTITY_HASH = "4f1b8c2e9a7d3e5f6a0b1c2d3e4f5a6b";

  // volatile so that a DAO published under the lock in storiesDao() is seen fully built by threads
  // that read it on the unlocked fast path.
  private volatile StoriesDao _storiesDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 24 is the schema version. Room compares it with the file's stored version to decide whether
    // to create, migrate or validate. IDENTITY_HASH is passed as both the current and the legacy
    // hash, so a stored master-table row must equal this single value.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(24) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // story_id is the only key. Two rows for one server story can therefore exist together
        // only if their story_id values differ. Booleans are stored as INTEGER 0 or 1, and
        // lastPublishDate is stored as an INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stories` (`story_id` TEXT NOT NULL, `story_version` TEXT NOT NULL, `widget_id` TEXT NOT NULL, `flow_id` TEXT, `analyticsId` TEXT NOT NULL, `lastPublishDate` INTEGER NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `label` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `poster` TEXT NOT NULL, `coverType` TEXT NOT NULL, `chapters` TEXT NOT NULL, `interactions` TEXT NOT NULL, `position` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `hasSound` INTEGER NOT NULL, `hasSubtitles` INTEGER NOT NULL, `cropCss` TEXT, `maxVideosCover` INTEGER, PRIMARY KEY(`story_id`))");
        // A single text column that is also the key, so each alias string appears at most once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `alias` (`alias` TEXT NOT NULL, PRIMARY KEY(`alias`))");
        // The composite key allows each story–alias pair once, while a story may still be linked
        // to several aliases. The column order here must match key positions 1 and 2 in the
        // validation below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `rel_story_alias` (`feed_story_id` TEXT NOT NULL, `feed_alias_id` TEXT NOT NULL, PRIMARY KEY(`feed_story_id`, `feed_alias_id`))");
        // slotsMatched is the only list column declared NOT NULL, which is why the mapper falls
        // back to an empty list for it. The other settings columns accept null when the response
        // omits them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `widgets` (`widget_id` TEXT NOT NULL, `widget_version` TEXT NOT NULL, `alias` TEXT NOT NULL, `showPlayButton` INTEGER, `showFeedStoryCoverAndTitle` INTEGER, `spacing` INTEGER, `borderColors` TEXT, `reorderedReadStories` INTEGER, `playIcon` TEXT, `borderColor` TEXT, `enableRead` INTEGER, `borderRadius` INTEGER, `showLabels` INTEGER, `playerBorderRadius` INTEGER, `playerType` TEXT, `one_per_story_flow_ids` TEXT, `slotsMatched` TEXT NOT NULL, `disabled` INTEGER, PRIMARY KEY(`widget_id`))");
        // The master table is created and filled in the same pass as the entity tables, so a
        // brand-new database passes the identity check the first time it opens.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when Room rebuilds the database destructively. IF EXISTS lets a file that holds
        // only some of the tables be dropped without an error.
        db.execSQL("DROP TABLE IF EXISTS `stories`");
        db.execSQL("DROP TABLE IF EXISTS `alias`");
        db.execSQL("DROP TABLE IF EXISTS `rel_story_alias`");
        db.execSQL("DROP TABLE IF EXISTS `widgets`");
        // The list is read once into a local, so the null check and the loop both see the same
        // list. Listeners are told only after all four tables are gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file is first created, after createAllTables; an existing database
        // skips it.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The invalidation tracker needs the open database before any DAO query runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        // Host callbacks run after mDatabase is set and the tracker is started, so a callback that
        // reads through the database finds it already open.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before a migration runs. None of the four tables here
        // is an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      /**
       * Columns are compared by name, type, nullability and key position, so the columns that
       * MIGRATION_23_24 appends at the end still match.
       */
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The capacity of 20 matches the 20 columns of the CREATE statement. In each Column, the
        // boolean is NOT NULL and the number is the column's position in the primary key, where 0
        // means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsStories = new HashMap<String, TableInfo.Column>(20);
        _columnsStories.put("story_id", new TableInfo.Column("story_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("story_version", new TableInfo.Column("story_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("widget_id", new TableInfo.Column("widget_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("flow_id", new TableInfo.Column("flow_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("analyticsId", new TableInfo.Column("analyticsId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("lastPublishDate", new TableInfo.Column("lastPublishDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("poster", new TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("coverType", new TableInfo.Column("coverType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("chapters", new TableInfo.Column("chapters", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("interactions", new TableInfo.Column("interactions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("hasSound", new TableInfo.Column("hasSound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("hasSubtitles", new TableInfo.Column("hasSubtitles", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // cropCss and maxVideosCover are the two nullable stories columns, matching the columns
        // created without NOT NULL.
        _columnsStories.put("cropCss", new TableInfo.Column("cropCss", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStories.put("maxVideosCover", new TableInfo.Column("maxVideosCover", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys and no indices are expected on this table.
        final TableInfo _infoStories = new TableInfo("stories", _columnsStories, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // Reads the table as it actually exists in the open file, so a column that was renamed,
        // retyped or changed in nullability makes the comparison fail.
        final TableInfo _existingStories = TableInfo.read(db, "stories");
        // RoomOpenHelper turns a false result into an exception while opening the database. The
        // message puts the expected and the found table side by side.
        if (!_infoStories.equals(_existingStories)) {
          return new RoomOpenHelper.ValidationResult(false, "stories(StoryEntity).\n"
                  + " Expected:\n" + _infoStories + "\n"
                  + " Found:\n" + _existingStories);
        }
        // alias has one column, and it is the whole key.
        final HashMap<String, TableInfo.Column> _columnsAlias = new HashMap<String, TableInfo.Column>(1);
        _columnsAlias.put("alias", new TableInfo.Column("alias", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoAlias = new TableInfo("alias", _columnsAlias, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingAlias = TableInfo.read(db, "alias");
        if (!_infoAlias.equals(_existingAlias)) {
          return new RoomOpenHelper.ValidationResult(false, "alias(AliasEntity).\n"
                  + " Expected:\n" + _infoAlias + "\n"
                  + " Found:\n" + _existingAlias);
        }
        final HashMap<String, TableInfo.Column> _columnsRelStoryAlias = new HashMap<String, TableInfo.Column>(2);
        // feed_story_id holds key position 1 and feed_alias_id holds position 2, in the same order
        // as the PRIMARY KEY clause.
        _columnsRelStoryAlias.put("feed_story_id", new TableInfo.Column("feed_story_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelStoryAlias.put("feed_alias_id", new TableInfo.Column("feed_alias_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoRelStoryAlias = new TableInfo("rel_story_alias", _columnsRelStoryAlias, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingRelStoryAlias = TableInfo.read(db, "rel_story_alias");
        if (!_infoRelStoryAlias.equals(_existingRelStoryAlias)) {
          return new RoomOpenHelper.ValidationResult(false, "rel_story_alias(StoryWithAlias).\n"
                  + " Expected:\n" + _infoRelStoryAlias + "\n"
                  + " Found:\n" + _existingRelStoryAlias);
        }
        // The capacity of 18 matches the widgets columns. Only widget_id, widget_version, alias
        // and slotsMatched are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsWidgets = new HashMap<String, TableInfo.Column>(18);
        _columnsWidgets.put("widget_id", new TableInfo.Column("widget_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("widget_version", new TableInfo.Column("widget_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("alias", new TableInfo.Column("alias", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("showPlayButton", new TableInfo.Column("showPlayButton", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("showFeedStoryCoverAndTitle", new TableInfo.Column("showFeedStoryCoverAndTitle", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("spacing", new TableInfo.Column("spacing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("borderColors", new TableInfo.Column("borderColors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("reorderedReadStories", new TableInfo.Column("reorderedReadStories", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("playIcon", new TableInfo.Column("playIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("borderColor", new TableInfo.Column("borderColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("enableRead", new TableInfo.Column("enableRead", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("borderRadius", new TableInfo.Column("borderRadius", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("showLabels", new TableInfo.Column("showLabels", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("playerBorderRadius", new TableInfo.Column("playerBorderRadius", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("playerType", new TableInfo.Column("playerType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("one_per_story_flow_ids", new TableInfo.Column("one_per_story_flow_ids", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("slotsMatched", new TableInfo.Column("slotsMatched", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgets.put("disabled", new TableInfo.Column("disabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoWidgets = new TableInfo("widgets", _columnsWidgets, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingWidgets = TableInfo.read(db, "widgets");
        if (!_infoWidgets.equals(_existingWidgets)) {
          return new RoomOpenHelper.ValidationResult(false, "widgets(WidgetEntity).\n"
                  + " Expected:\n" + _infoWidgets + "\n"
                  + " Found:\n" + _existingWidgets);
        }
        // The result is valid only when all four tables matched; the first mismatch returns early,
        // so only one table is reported per failure.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the builder's configuration. A null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views. Observers can only
    // watch the four table names that follow.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stories","alias","rel_story_alias","widgets");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes run in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stories`");
      _db.execSQL("DELETE FROM `alias`");
      _db.execSQL("DELETE FROM `rel_story_alias`");
      _db.execSQL("DELETE FROM `widgets`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends, so the deletions are written from the
      // write-ahead log into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If clearAllTables was called within an outer
      // transaction, that transaction is still open here and the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Links the DAO to the type converters its implementation needs. Room checks this map against
    // the converters the database provides.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StoriesDao.class, StoriesDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so upgrades rely only on migrations added to the
    // builder.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public StoriesDao storiesDao() {
    // Double-checked locking: the fast path avoids the lock once the DAO exists. The second check
    // inside the lock stops two threads from each building one.
    if (_storiesDao != null) {
      return _storiesDao;
    } else {
      synchronized (this) {
        if (_storiesDao == null) {
          _storiesDao = new StoriesDao_Impl(this);
        }
        return _storiesDao;
      }
    }
  }
}
