/*
 * Defines the SQLite schema for threads, folders, message-folder links, messages and attachments,
 * and supplies the open helper, change tracker and DAO objects behind MyInboxDB. createOpenHelper
 * builds a helper whose RoomOpenHelper callback creates the tables on a fresh database and checks
 * an upgraded one against the expected schema. On each open, that callback enables foreign keys
 * and starts invalidation tracking before any registered callbacks run. clearAllTables empties all
 * five tables in one transaction, then checkpoints and compacts the file. The DAO getters build
 * each DAO lazily, once per database object.
 */
package myinbox.android.myinbox.Helpers;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import myinbox.android.myinbox.Interfaces.FolderDAO;
import myinbox.android.myinbox.Interfaces.FolderDAO_Impl;
import myinbox.android.myinbox.Interfaces.ThreadDAO;
import myinbox.android.myinbox.Interfaces.ThreadDAO_Impl;

public class MyInboxDB_Impl extends MyInboxDB {

  /**
   * Lazily created by folderDAO(); volatile so a thread that sees it non-null outside the lock
   * also sees a fully built object.
   */
  private volatile FolderDAO _folderDAO;

  /**
   * Lazily created by threadDAO(), with the same volatile double-checked pattern as _folderDAO.
   */
  private volatile ThreadDAO _threadDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 2. The two hash strings passed after it let
    // RoomOpenHelper compare the stored identity with the one this code expects when the database
    // is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only threads declares AUTOINCREMENT, so its _id values are never reused after deletion.
        // The other tables use a plain INTEGER primary key, which SQLite may reuse.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `thread_id` TEXT, `first_message_id` INTEGER, `account_id` INTEGER, `subject` TEXT, `snippet` TEXT, `senders` TEXT, `received_at` TEXT, `last_received_at` TEXT, `last_history_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`_id` INTEGER, `folder_id` TEXT, `name` TEXT, `unread_messages` INTEGER, `account_id` INTEGER, `visibility` TEXT, `created_at` TEXT, PRIMARY KEY(`_id`))");
        // The foreign key points at messages, which is created on the next line; SQLite accepts
        // this forward reference because foreign keys are checked when rows change, not when
        // tables are created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message_folders` (`_id` INTEGER, `message_id` INTEGER, `folder_id` INTEGER, `thread_id` TEXT, PRIMARY KEY(`_id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`_id` INTEGER, `account_id` INTEGER, `message_id` TEXT, `history_id` TEXT, `thread_id` TEXT, `rfc_message_id` TEXT, `cc` TEXT, `bcc` TEXT, `recipients` TEXT, `senders` TEXT, `subject` TEXT, `snippet` TEXT, `body` TEXT, `concept_id` TEXT, `received_at` TEXT, `created_at` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`_id` INTEGER, `account_id` INTEGER, `message_id` INTEGER, `attachment_id` TEXT, `filename` TEXT, `data` TEXT, `size` INTEGER, `mime_type` TEXT, `cid` TEXT, `path` TEXT, `created_at` TEXT, PRIMARY KEY(`_id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Records the schema identity hash in a single row. INSERT OR REPLACE keeps it at one row
        // even if this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b5fceb18a0fb9c9a03e081ecb891b47c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // DROP TABLE IF EXISTS lets this run on a database where some or all of these tables were
        // never created.
        _db.execSQL("DROP TABLE IF EXISTS `threads`");
        _db.execSQL("DROP TABLE IF EXISTS `folders`");
        _db.execSQL("DROP TABLE IF EXISTS `message_folders`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `attachments`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database before anything else, so the tracker and the callbacks below
        // can use it.
        mDatabase = _db;
        // SQLite leaves foreign keys off on each new connection. Without this, the ON DELETE
        // CASCADE clauses on message_folders and attachments would not fire, and orphan rows would
        // remain when a message is deleted.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Starts invalidation tracking before the registered onOpen callbacks, so any writes those
        // callbacks make are already tracked.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The expected layout of each table is built by hand and compared with the real one that
        // TableInfo.read finds, one table after another. The first mismatch throws and names the
        // expected and found layouts. In each Column, the third argument marks NOT NULL (false for
        // every column here), and the last gives the position in the primary key. A 1 means the
        // first key column; 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsThreads = new HashMap<String, TableInfo.Column>(10);
        _columnsThreads.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsThreads.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0));
        _columnsThreads.put("first_message_id", new TableInfo.Column("first_message_id", "INTEGER", false, 0));
        _columnsThreads.put("account_id", new TableInfo.Column("account_id", "INTEGER", false, 0));
        _columnsThreads.put("subject", new TableInfo.Column("subject", "TEXT", false, 0));
        _columnsThreads.put("snippet", new TableInfo.Column("snippet", "TEXT", false, 0));
        _columnsThreads.put("senders", new TableInfo.Column("senders", "TEXT", false, 0));
        _columnsThreads.put("received_at", new TableInfo.Column("received_at", "TEXT", false, 0));
        _columnsThreads.put("last_received_at", new TableInfo.Column("last_received_at", "TEXT", false, 0));
        _columnsThreads.put("last_history_id", new TableInfo.Column("last_history_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThreads = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesThreads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoThreads = new TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads);
        final TableInfo _existingThreads = TableInfo.read(_db, "threads");
        // Any difference in column name, type, nullability, key position, foreign keys or indices
        // makes equals fail, so a migration that, for example, leaves subject as INTEGER stops
        // here.
        if (! _infoThreads.equals(_existingThreads)) {
          throw new IllegalStateException("Migration didn't properly handle threads(myinbox.android.myinbox.Dataclasses.Thread).\n"
                  + " Expected:\n" + _infoThreads + "\n"
                  + " Found:\n" + _existingThreads);
        }
        final HashMap<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(7);
        _columnsFolders.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsFolders.put("folder_id", new TableInfo.Column("folder_id", "TEXT", false, 0));
        _columnsFolders.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsFolders.put("unread_messages", new TableInfo.Column("unread_messages", "INTEGER", false, 0));
        _columnsFolders.put("account_id", new TableInfo.Column("account_id", "INTEGER", false, 0));
        _columnsFolders.put("visibility", new TableInfo.Column("visibility", "TEXT", false, 0));
        _columnsFolders.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolders = new TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
        final TableInfo _existingFolders = TableInfo.read(_db, "folders");
        if (! _infoFolders.equals(_existingFolders)) {
          throw new IllegalStateException("Migration didn't properly handle folders(myinbox.android.myinbox.Dataclasses.Folder).\n"
                  + " Expected:\n" + _infoFolders + "\n"
                  + " Found:\n" + _existingFolders);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageFolders = new HashMap<String, TableInfo.Column>(4);
        _columnsMessageFolders.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsMessageFolders.put("message_id", new TableInfo.Column("message_id", "INTEGER", false, 0));
        _columnsMessageFolders.put("folder_id", new TableInfo.Column("folder_id", "INTEGER", false, 0));
        _columnsMessageFolders.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageFolders = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMessageFolders.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION",Arrays.asList("message_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesMessageFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageFolders = new TableInfo("message_folders", _columnsMessageFolders, _foreignKeysMessageFolders, _indicesMessageFolders);
        final TableInfo _existingMessageFolders = TableInfo.read(_db, "message_folders");
        if (! _infoMessageFolders.equals(_existingMessageFolders)) {
          throw new IllegalStateException("Migration didn't properly handle message_folders(myinbox.android.myinbox.Dataclasses.MessageFolders).\n"
                  + " Expected:\n" + _infoMessageFolders + "\n"
                  + " Found:\n" + _existingMessageFolders);
        }
        // The initial capacity of 16 equals the number of message columns put below, as 10, 7, 4
        // and 11 do for the other tables.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(16);
        _columnsMessages.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsMessages.put("account_id", new TableInfo.Column("account_id", "INTEGER", false, 0));
        _columnsMessages.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0));
        _columnsMessages.put("history_id", new TableInfo.Column("history_id", "TEXT", false, 0));
        _columnsMessages.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0));
        _columnsMessages.put("rfc_message_id", new TableInfo.Column("rfc_message_id", "TEXT", false, 0));
        _columnsMessages.put("cc", new TableInfo.Column("cc", "TEXT", false, 0));
        _columnsMessages.put("bcc", new TableInfo.Column("bcc", "TEXT", false, 0));
        _columnsMessages.put("recipients", new TableInfo.Column("recipients", "TEXT", false, 0));
        _columnsMessages.put("senders", new TableInfo.Column("senders", "TEXT", false, 0));
        _columnsMessages.put("subject", new TableInfo.Column("subject", "TEXT", false, 0));
        _columnsMessages.put("snippet", new TableInfo.Column("snippet", "TEXT", false, 0));
        _columnsMessages.put("body", new TableInfo.Column("body", "TEXT", false, 0));
        _columnsMessages.put("concept_id", new TableInfo.Column("concept_id", "TEXT", false, 0));
        _columnsMessages.put("received_at", new TableInfo.Column("received_at", "TEXT", false, 0));
        _columnsMessages.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(myinbox.android.myinbox.Dataclasses.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsAttachments = new HashMap<String, TableInfo.Column>(11);
        _columnsAttachments.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsAttachments.put("account_id", new TableInfo.Column("account_id", "INTEGER", false, 0));
        _columnsAttachments.put("message_id", new TableInfo.Column("message_id", "INTEGER", false, 0));
        _columnsAttachments.put("attachment_id", new TableInfo.Column("attachment_id", "TEXT", false, 0));
        _columnsAttachments.put("filename", new TableInfo.Column("filename", "TEXT", false, 0));
        _columnsAttachments.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsAttachments.put("size", new TableInfo.Column("size", "INTEGER", false, 0));
        _columnsAttachments.put("mime_type", new TableInfo.Column("mime_type", "TEXT", false, 0));
        _columnsAttachments.put("cid", new TableInfo.Column("cid", "TEXT", false, 0));
        _columnsAttachments.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsAttachments.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachments = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascade rule as message_folders. For example, deleting the messages row with _id 5
        // also deletes every attachments row whose message_id is 5, provided foreign keys are on.
        _foreignKeysAttachments.add(new TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION",Arrays.asList("message_id"), Arrays.asList("_id")));
        final HashSet<TableInfo.Index> _indicesAttachments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachments = new TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments);
        final TableInfo _existingAttachments = TableInfo.read(_db, "attachments");
        if (! _infoAttachments.equals(_existingAttachments)) {
          throw new IllegalStateException("Migration didn't properly handle attachments(myinbox.android.myinbox.Dataclasses.Attachments).\n"
                  + " Expected:\n" + _infoAttachments + "\n"
                  + " Found:\n" + _existingAttachments);
        }
      }
    }, "b5fceb18a0fb9c9a03e081ecb891b47c", "f2f766727aa9caa795d9e888584675db");
    // The file name comes from the Room configuration, and the callback above handles create, open
    // and migration checks. The configured factory builds the actual SQLite helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists every table that observers can watch for changes; a new table must be added here as
    // well as to the CREATE, DROP and DELETE statements.
    return new InvalidationTracker(this, "threads","folders","message_folders","messages","attachments");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since deleting and compacting may block for a long
    // time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deferred foreign key checks are used only from Lollipop up. Below that, enforcement is
    // switched off for the whole clear instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // Runs before beginTransaction because SQLite ignores changes to foreign_keys while a
        // transaction is open.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Defers foreign key checks to commit time, so tables can be emptied in any order,
        // including message_folders and attachments around messages, without failing midway.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `threads`");
      _db.execSQL("DELETE FROM `folders`");
      _db.execSQL("DELETE FROM `message_folders`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `attachments`");
      // Without this call, endTransaction rolls back every DELETE above.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even if a DELETE threw; enforcement is then restored on older
      // devices.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // transaction, and the freed space is not reclaimed in that case.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ThreadDAO threadDAO() {
    // Fast path without locking once the DAO exists.
    if (_threadDAO != null) {
      return _threadDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO between
        // the first check and entering synchronized.
        if(_threadDAO == null) {
          _threadDAO = new ThreadDAO_Impl(this);
        }
        return _threadDAO;
      }
    }
  }

  @Override
  public FolderDAO folderDAO() {
    // Same double-checked creation as threadDAO, locking on this same database object.
    if (_folderDAO != null) {
      return _folderDAO;
    } else {
      synchronized(this) {
        if(_folderDAO == null) {
          _folderDAO = new FolderDAO_Impl(this);
        }
        return _folderDAO;
      }
    }
  }
}
