/*
 * Implements ThreadDAO on a RoomDatabase: each query method binds its arguments into one
 * RoomSQLiteQuery and returns a paging DataSource.Factory. Each data source from that factory
 * loads the query in LIMIT/OFFSET pages. For every page, convertRows turns each thread row into an
 * Inbox and gives the item an empty attachments list keyed by first_message_id and an empty
 * folders list keyed by thread_id. Only after the whole page is read do the two private fetch
 * methods fill those same lists in place, with one IN query per batch of at most 999 keys. Every
 * statement runs against the single __db passed to the constructor.
 */
package myinbox.android.myinbox.Interfaces;

import android.arch.paging.DataSource;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.paging.LimitOffsetDataSource;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.MessageAttachment;
import myinbox.android.myinbox.Dataclasses.MessageFolders;

/**
 * The only instance state is the database. Each query call creates its own statement, which the
 * anonymous factory and data source classes capture.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ThreadDAO_Impl implements ThreadDAO {
  // Used by every factory and relation fetch. LimitOffsetDataSource also uses it to watch the
  // listed tables and invalidate a source when they change.
  private final RoomDatabase __db;

  // Only stores the database. No query runs until a returned factory's data source loads a page.
  public ThreadDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  // Returns threads of one account that have at least one message filed under the folder whose
  // folders.folder_id equals folderId, newest first. The two joins can yield one row per filing,
  // and GROUP BY thread_id collapses them to one row per thread. DATETIME parses the stored text,
  // so a value it cannot parse becomes NULL and, under DESC, sorts after all dated threads.
  @Override
  public DataSource.Factory<Integer, Inbox> getLastThreads(final int accountId, final String folderId) {
    // The statement is acquired and bound once, then captured by the factory. Every data source
    // created from it therefore reuses these bound values, and different arguments need a new
    // call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT threads.* FROM message_folders INNER JOIN folders ON message_folders.folder_id = folders._id INNER JOIN threads ON message_folders.thread_id = threads.thread_id WHERE folders.folder_id = ? AND threads.account_id = ? GROUP BY threads.thread_id ORDER BY DATETIME(threads.last_received_at) DESC", 2);
    int _argIndex = 1;
    // A null folderId binds SQL NULL. Because folders.folder_id = NULL is never true, the result
    // is then empty rather than spanning all folders.
    if (folderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderId);
    }
    // Placeholders are 1-based and follow their order in the SQL text: 1 is the folder, 2 is the
    // account.
    _argIndex = 2;
    _statement.bindLong(_argIndex, accountId);
    // Each create() builds a fresh data source. When a change to a listed table invalidates the
    // current source, the paging library asks this factory for a replacement.
    return new DataSource.Factory<Integer, Inbox>() {
      @Override
      public LimitOffsetDataSource<Inbox> create() {
        // The table list drives invalidation: a write to any of these four tables invalidates the
        // source. attachments is listed although the SQL does not read it, because convertRows
        // reads it through the relation fetch. false means pages are not loaded inside a
        // transaction.
        return new LimitOffsetDataSource<Inbox>(__db, _statement, false, "attachments","message_folders","folders","threads") {
          @Override
          protected List<Inbox> convertRows(Cursor cursor) {
            // Keyed by first_message_id. Each value list is shared by every item on the page with
            // that key and is filled later by the attachment fetch.
            final ArrayMap<Long, ArrayList<MessageAttachment>> _collectionAttachmentList = new ArrayMap<Long, ArrayList<MessageAttachment>>();
            // Keyed by thread_id. Filled later by the message_folders fetch, and shared in the
            // same way across items with an equal key.
            final ArrayMap<String, ArrayList<MessageFolders>> _collectionFolders = new ArrayMap<String, ArrayList<MessageFolders>>();
            // Column positions are resolved by name once per page. getColumnIndexOrThrow throws
            // IllegalArgumentException if the selected columns lack any of these names.
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfFirstMessageId = cursor.getColumnIndexOrThrow("first_message_id");
            final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSenders = cursor.getColumnIndexOrThrow("senders");
            final int _cursorIndexOfReceivedAt = cursor.getColumnIndexOrThrow("received_at");
            final int _cursorIndexOfLastReceivedAt = cursor.getColumnIndexOrThrow("last_received_at");
            final int _cursorIndexOfLastHistoryId = cursor.getColumnIndexOrThrow("last_history_id");
            // Sized to the page's row count, so the list does not need to grow while rows are
            // added.
            final List<Inbox> _result = new ArrayList<Inbox>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Inbox _item;
              final Integer _tmpId;
              // Nullable integer columns are checked with isNull first, because getInt cannot
              // return null and would yield a number for SQL NULL. String columns need no check
              // because getString returns null for NULL.
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getInt(_cursorIndexOfId);
              }
              final String _tmpThreadId;
              _tmpThreadId = cursor.getString(_cursorIndexOfThreadId);
              final Integer _tmpFirstMessageId;
              if (cursor.isNull(_cursorIndexOfFirstMessageId)) {
                _tmpFirstMessageId = null;
              } else {
                _tmpFirstMessageId = cursor.getInt(_cursorIndexOfFirstMessageId);
              }
              final Integer _tmpAccountId;
              if (cursor.isNull(_cursorIndexOfAccountId)) {
                _tmpAccountId = null;
              } else {
                _tmpAccountId = cursor.getInt(_cursorIndexOfAccountId);
              }
              final String _tmpSubject;
              _tmpSubject = cursor.getString(_cursorIndexOfSubject);
              final String _tmpSnippet;
              _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
              final String _tmpSenders;
              _tmpSenders = cursor.getString(_cursorIndexOfSenders);
              final String _tmpReceivedAt;
              _tmpReceivedAt = cursor.getString(_cursorIndexOfReceivedAt);
              final String _tmpLastReceivedAt;
              _tmpLastReceivedAt = cursor.getString(_cursorIndexOfLastReceivedAt);
              final String _tmpLastHistoryId;
              _tmpLastHistoryId = cursor.getString(_cursorIndexOfLastHistoryId);
              // Arguments are positional and must follow the order of Inbox's constructor, not the
              // column order of the table.
              _item = new Inbox(_tmpId,_tmpThreadId,_tmpFirstMessageId,_tmpAccountId,_tmpSubject,_tmpSnippet,_tmpSenders,_tmpReceivedAt,_tmpLastReceivedAt,_tmpLastHistoryId);
              // Only rows with a first_message_id get an attachments list; for other rows the
              // field keeps whatever Inbox sets and no key is queued. The key is read as long so
              // that it boxes to Long and matches the map: a cursor value of 42 becomes key 42L.
              if (!cursor.isNull(_cursorIndexOfFirstMessageId)) {
                final long _tmpKey = cursor.getLong(_cursorIndexOfFirstMessageId);
                // Reusing the list for a repeated key means two items with the same
                // first_message_id share one list object and one query argument.
                ArrayList<MessageAttachment> _tmpAttachmentsCollection = _collectionAttachmentList.get(_tmpKey);
                if (_tmpAttachmentsCollection == null) {
                  _tmpAttachmentsCollection = new ArrayList<MessageAttachment>();
                  _collectionAttachmentList.put(_tmpKey, _tmpAttachmentsCollection);
                }
                // The list is still empty here. It is filled in place after the loop, so the item
                // must keep this exact object.
                _item.attachments = _tmpAttachmentsCollection;
              }
              // Folders follow the same pattern, keyed by the thread_id text. A NULL thread_id
              // leaves folders unset and queues no key.
              if (!cursor.isNull(_cursorIndexOfThreadId)) {
                final String _tmpKey_1 = cursor.getString(_cursorIndexOfThreadId);
                ArrayList<MessageFolders> _tmpFoldersCollection = _collectionFolders.get(_tmpKey_1);
                if (_tmpFoldersCollection == null) {
                  _tmpFoldersCollection = new ArrayList<MessageFolders>();
                  _collectionFolders.put(_tmpKey_1, _tmpFoldersCollection);
                }
                _item.folders = _tmpFoldersCollection;
              }
              _result.add(_item);
            }
            // The fetches run only after every row is read, so each distinct key is queried once
            // for the whole page rather than once per row. They modify the lists the items already
            // hold; replacing those lists after this point would lose the loaded rows.
            __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_collectionAttachmentList);
            // The two fetches write to separate lists and read separate tables, so their relative
            // order does not affect the result.
            __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_collectionFolders);
            // An empty page leaves both maps empty, and both fetches then return without querying.
            return _result;
          }
        };
      }
    };
  }

  // Returns threads of the account that have at least one message_folders row joined to an
  // existing folders row, one row per thread, newest DATETIME(last_received_at) first. The inner
  // joins exclude threads with no folder rows even though no folder is named.
  @Override
  public DataSource.Factory<Integer, Inbox> getThreads(final int accountId) {
    // A single placeholder, the account id, bound as a long.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT threads.* FROM message_folders INNER JOIN folders ON message_folders.folder_id = folders._id INNER JOIN threads ON message_folders.thread_id = threads.thread_id WHERE threads.account_id = ? GROUP BY threads.thread_id ORDER BY DATETIME(threads.last_received_at) DESC", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    return new DataSource.Factory<Integer, Inbox>() {
      @Override
      public LimitOffsetDataSource<Inbox> create() {
        // Uses the same four tables as the folder-filtered query, because the joins and the
        // relation fetches read the same tables.
        return new LimitOffsetDataSource<Inbox>(__db, _statement, false, "attachments","message_folders","folders","threads") {
          @Override
          protected List<Inbox> convertRows(Cursor cursor) {
            final ArrayMap<Long, ArrayList<MessageAttachment>> _collectionAttachmentList = new ArrayMap<Long, ArrayList<MessageAttachment>>();
            final ArrayMap<String, ArrayList<MessageFolders>> _collectionFolders = new ArrayMap<String, ArrayList<MessageFolders>>();
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfFirstMessageId = cursor.getColumnIndexOrThrow("first_message_id");
            final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSenders = cursor.getColumnIndexOrThrow("senders");
            final int _cursorIndexOfReceivedAt = cursor.getColumnIndexOrThrow("received_at");
            final int _cursorIndexOfLastReceivedAt = cursor.getColumnIndexOrThrow("last_received_at");
            final int _cursorIndexOfLastHistoryId = cursor.getColumnIndexOrThrow("last_history_id");
            final List<Inbox> _result = new ArrayList<Inbox>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Inbox _item;
              final Integer _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getInt(_cursorIndexOfId);
              }
              final String _tmpThreadId;
              _tmpThreadId = cursor.getString(_cursorIndexOfThreadId);
              final Integer _tmpFirstMessageId;
              if (cursor.isNull(_cursorIndexOfFirstMessageId)) {
                _tmpFirstMessageId = null;
              } else {
                _tmpFirstMessageId = cursor.getInt(_cursorIndexOfFirstMessageId);
              }
              final Integer _tmpAccountId;
              if (cursor.isNull(_cursorIndexOfAccountId)) {
                _tmpAccountId = null;
              } else {
                _tmpAccountId = cursor.getInt(_cursorIndexOfAccountId);
              }
              final String _tmpSubject;
              _tmpSubject = cursor.getString(_cursorIndexOfSubject);
              final String _tmpSnippet;
              _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
              final String _tmpSenders;
              _tmpSenders = cursor.getString(_cursorIndexOfSenders);
              final String _tmpReceivedAt;
              _tmpReceivedAt = cursor.getString(_cursorIndexOfReceivedAt);
              final String _tmpLastReceivedAt;
              _tmpLastReceivedAt = cursor.getString(_cursorIndexOfLastReceivedAt);
              final String _tmpLastHistoryId;
              _tmpLastHistoryId = cursor.getString(_cursorIndexOfLastHistoryId);
              _item = new Inbox(_tmpId,_tmpThreadId,_tmpFirstMessageId,_tmpAccountId,_tmpSubject,_tmpSnippet,_tmpSenders,_tmpReceivedAt,_tmpLastReceivedAt,_tmpLastHistoryId);
              // first_message_id is read twice from the same column: as Integer for the Inbox and
              // as long for the map key.
              if (!cursor.isNull(_cursorIndexOfFirstMessageId)) {
                final long _tmpKey = cursor.getLong(_cursorIndexOfFirstMessageId);
                ArrayList<MessageAttachment> _tmpAttachmentsCollection = _collectionAttachmentList.get(_tmpKey);
                if (_tmpAttachmentsCollection == null) {
                  _tmpAttachmentsCollection = new ArrayList<MessageAttachment>();
                  _collectionAttachmentList.put(_tmpKey, _tmpAttachmentsCollection);
                }
                _item.attachments = _tmpAttachmentsCollection;
              }
              if (!cursor.isNull(_cursorIndexOfThreadId)) {
                final String _tmpKey_1 = cursor.getString(_cursorIndexOfThreadId);
                ArrayList<MessageFolders> _tmpFoldersCollection = _collectionFolders.get(_tmpKey_1);
                if (_tmpFoldersCollection == null) {
                  _tmpFoldersCollection = new ArrayList<MessageFolders>();
                  _collectionFolders.put(_tmpKey_1, _tmpFoldersCollection);
                }
                _item.folders = _tmpFoldersCollection;
              }
              _result.add(_item);
            }
            // Called once per page after all keys are collected, so a page of 50 threads costs two
            // extra queries, not 100.
            __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_collectionAttachmentList);
            __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_collectionFolders);
            return _result;
          }
        };
      }
    };
  }

  // Returns threads of the account with at least one message whose senders, cc, bcc, recipients,
  // subject or snippet matches query as a LIKE pattern. The pattern is bound as given, so
  // wildcards are the caller's: "%invoice%" matches any field containing invoice, while "invoice"
  // matches only that exact value, with ASCII case ignored by LIKE. GROUP BY returns each thread
  // once even when many of its messages match.
  @Override
  public DataSource.Factory<Integer, Inbox> searchThreads(final int accountId, final String query) {
    // Seven placeholders: 1 is the account, and 2 through 7 all take the same query string, one
    // per searched column in SQL order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT threads.* FROM messages INNER JOIN threads ON messages.thread_id = threads.thread_id  WHERE threads.account_id = ? AND (messages.senders LIKE ? OR messages.cc LIKE ? OR messages.bcc LIKE ? OR messages.recipients LIKE ? OR messages.subject LIKE ? OR messages.snippet LIKE ?) GROUP BY threads.thread_id ORDER BY messages.received_at DESC", 7);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    // A null query binds NULL to every LIKE. LIKE NULL is never true, so nothing matches.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 4;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 5;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 6;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 7;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // As with the other methods, all data sources from this factory share the bound statement
    // above.
    return new DataSource.Factory<Integer, Inbox>() {
      @Override
      public LimitOffsetDataSource<Inbox> create() {
        // messages replaces folders in this list because the SQL reads messages. message_folders
        // stays because convertRows fetches folder rows.
        return new LimitOffsetDataSource<Inbox>(__db, _statement, false, "attachments","message_folders","messages","threads") {
          @Override
          protected List<Inbox> convertRows(Cursor cursor) {
            final ArrayMap<Long, ArrayList<MessageAttachment>> _collectionAttachmentList = new ArrayMap<Long, ArrayList<MessageAttachment>>();
            final ArrayMap<String, ArrayList<MessageFolders>> _collectionFolders = new ArrayMap<String, ArrayList<MessageFolders>>();
            // _id and thread_id are the thread's columns, not the message's, because messages
            // columns are not in the result.
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfFirstMessageId = cursor.getColumnIndexOrThrow("first_message_id");
            final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSenders = cursor.getColumnIndexOrThrow("senders");
            final int _cursorIndexOfReceivedAt = cursor.getColumnIndexOrThrow("received_at");
            final int _cursorIndexOfLastReceivedAt = cursor.getColumnIndexOrThrow("last_received_at");
            final int _cursorIndexOfLastHistoryId = cursor.getColumnIndexOrThrow("last_history_id");
            final List<Inbox> _result = new ArrayList<Inbox>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Inbox _item;
              final Integer _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getInt(_cursorIndexOfId);
              }
              final String _tmpThreadId;
              _tmpThreadId = cursor.getString(_cursorIndexOfThreadId);
              final Integer _tmpFirstMessageId;
              if (cursor.isNull(_cursorIndexOfFirstMessageId)) {
                _tmpFirstMessageId = null;
              } else {
                _tmpFirstMessageId = cursor.getInt(_cursorIndexOfFirstMessageId);
              }
              final Integer _tmpAccountId;
              if (cursor.isNull(_cursorIndexOfAccountId)) {
                _tmpAccountId = null;
              } else {
                _tmpAccountId = cursor.getInt(_cursorIndexOfAccountId);
              }
              final String _tmpSubject;
              _tmpSubject = cursor.getString(_cursorIndexOfSubject);
              final String _tmpSnippet;
              _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
              final String _tmpSenders;
              _tmpSenders = cursor.getString(_cursorIndexOfSenders);
              final String _tmpReceivedAt;
              _tmpReceivedAt = cursor.getString(_cursorIndexOfReceivedAt);
              final String _tmpLastReceivedAt;
              _tmpLastReceivedAt = cursor.getString(_cursorIndexOfLastReceivedAt);
              final String _tmpLastHistoryId;
              _tmpLastHistoryId = cursor.getString(_cursorIndexOfLastHistoryId);
              _item = new Inbox(_tmpId,_tmpThreadId,_tmpFirstMessageId,_tmpAccountId,_tmpSubject,_tmpSnippet,_tmpSenders,_tmpReceivedAt,_tmpLastReceivedAt,_tmpLastHistoryId);
              if (!cursor.isNull(_cursorIndexOfFirstMessageId)) {
                final long _tmpKey = cursor.getLong(_cursorIndexOfFirstMessageId);
                ArrayList<MessageAttachment> _tmpAttachmentsCollection = _collectionAttachmentList.get(_tmpKey);
                if (_tmpAttachmentsCollection == null) {
                  _tmpAttachmentsCollection = new ArrayList<MessageAttachment>();
                  _collectionAttachmentList.put(_tmpKey, _tmpAttachmentsCollection);
                }
                _item.attachments = _tmpAttachmentsCollection;
              }
              if (!cursor.isNull(_cursorIndexOfThreadId)) {
                final String _tmpKey_1 = cursor.getString(_cursorIndexOfThreadId);
                ArrayList<MessageFolders> _tmpFoldersCollection = _collectionFolders.get(_tmpKey_1);
                if (_tmpFoldersCollection == null) {
                  _tmpFoldersCollection = new ArrayList<MessageFolders>();
                  _collectionFolders.put(_tmpKey_1, _tmpFoldersCollection);
                }
                _item.folders = _tmpFoldersCollection;
              }
              _result.add(_item);
            }
            // Runs after the loop, so a thread matched through several messages still contributes
            // only one key to each fetch.
            __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_collectionAttachmentList);
            __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_collectionFolders);
            return _result;
          }
        };
      }
    };
  }

  // Returns threads of the account whose first message, joined through threads.first_message_id =
  // messages._id, has senders matching the sender LIKE pattern. Later messages in a thread are not
  // checked. The account filter uses messages.account_id, and ordering uses that first message's
  // received_at.
  @Override
  public DataSource.Factory<Integer, Inbox> getProfileThreads(final int accountId, final String sender) {
    // Two placeholders: the account id, then the sender pattern. The sender is not escaped or
    // wrapped, so a caller wanting a substring match passes something like "%example%".
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT threads.*  FROM messages INNER JOIN threads ON messages._id = threads.first_message_id WHERE messages.account_id = ? AND messages.senders LIKE ? GROUP BY messages.thread_id ORDER BY messages.received_at DESC", 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    // A null sender makes the LIKE compare against NULL, so the result is empty.
    if (sender == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sender);
    }
    return new DataSource.Factory<Integer, Inbox>() {
      @Override
      public LimitOffsetDataSource<Inbox> create() {
        // messages is listed because the SQL joins it. attachments and message_folders are listed
        // because convertRows reads them through the fetches.
        return new LimitOffsetDataSource<Inbox>(__db, _statement, false, "attachments","message_folders","messages","threads") {
          @Override
          protected List<Inbox> convertRows(Cursor cursor) {
            final ArrayMap<Long, ArrayList<MessageAttachment>> _collectionAttachmentList = new ArrayMap<Long, ArrayList<MessageAttachment>>();
            final ArrayMap<String, ArrayList<MessageFolders>> _collectionFolders = new ArrayMap<String, ArrayList<MessageFolders>>();
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfFirstMessageId = cursor.getColumnIndexOrThrow("first_message_id");
            final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSenders = cursor.getColumnIndexOrThrow("senders");
            final int _cursorIndexOfReceivedAt = cursor.getColumnIndexOrThrow("received_at");
            final int _cursorIndexOfLastReceivedAt = cursor.getColumnIndexOrThrow("last_received_at");
            final int _cursorIndexOfLastHistoryId = cursor.getColumnIndexOrThrow("last_history_id");
            final List<Inbox> _result = new ArrayList<Inbox>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Inbox _item;
              final Integer _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getInt(_cursorIndexOfId);
              }
              final String _tmpThreadId;
              _tmpThreadId = cursor.getString(_cursorIndexOfThreadId);
              final Integer _tmpFirstMessageId;
              if (cursor.isNull(_cursorIndexOfFirstMessageId)) {
                _tmpFirstMessageId = null;
              } else {
                _tmpFirstMessageId = cursor.getInt(_cursorIndexOfFirstMessageId);
              }
              final Integer _tmpAccountId;
              if (cursor.isNull(_cursorIndexOfAccountId)) {
                _tmpAccountId = null;
              } else {
                _tmpAccountId = cursor.getInt(_cursorIndexOfAccountId);
              }
              final String _tmpSubject;
              _tmpSubject = cursor.getString(_cursorIndexOfSubject);
              final String _tmpSnippet;
              _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
              final String _tmpSenders;
              _tmpSenders = cursor.getString(_cursorIndexOfSenders);
              final String _tmpReceivedAt;
              _tmpReceivedAt = cursor.getString(_cursorIndexOfReceivedAt);
              final String _tmpLastReceivedAt;
              _tmpLastReceivedAt = cursor.getString(_cursorIndexOfLastReceivedAt);
              final String _tmpLastHistoryId;
              _tmpLastHistoryId = cursor.getString(_cursorIndexOfLastHistoryId);
              _item = new Inbox(_tmpId,_tmpThreadId,_tmpFirstMessageId,_tmpAccountId,_tmpSubject,_tmpSnippet,_tmpSenders,_tmpReceivedAt,_tmpLastReceivedAt,_tmpLastHistoryId);
              // In this query first_message_id is never NULL in a returned row, because the join
              // on messages._id drops threads where it is NULL. Every item here therefore gets an
              // attachments list.
              if (!cursor.isNull(_cursorIndexOfFirstMessageId)) {
                final long _tmpKey = cursor.getLong(_cursorIndexOfFirstMessageId);
                ArrayList<MessageAttachment> _tmpAttachmentsCollection = _collectionAttachmentList.get(_tmpKey);
                if (_tmpAttachmentsCollection == null) {
                  _tmpAttachmentsCollection = new ArrayList<MessageAttachment>();
                  _collectionAttachmentList.put(_tmpKey, _tmpAttachmentsCollection);
                }
                _item.attachments = _tmpAttachmentsCollection;
              }
              if (!cursor.isNull(_cursorIndexOfThreadId)) {
                final String _tmpKey_1 = cursor.getString(_cursorIndexOfThreadId);
                ArrayList<MessageFolders> _tmpFoldersCollection = _collectionFolders.get(_tmpKey_1);
                if (_tmpFoldersCollection == null) {
                  _tmpFoldersCollection = new ArrayList<MessageFolders>();
                  _collectionFolders.put(_tmpKey_1, _tmpFoldersCollection);
                }
                _item.folders = _tmpFoldersCollection;
              }
              _result.add(_item);
            }
            // Fills the attachment lists of the first messages, the same messages whose senders
            // matched.
            __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_collectionAttachmentList);
            __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_collectionFolders);
            return _result;
          }
        };
      }
    };
  }

  // Same selection as the two-argument getProfileThreads, capped at limit threads.
  // LimitOffsetDataSource wraps this SQL inside its own count and page queries, so the inner LIMIT
  // bounds the total the pager can see: with limit 5 and a page size of 20, the count is at most 5
  // and the first page holds at most 5 items.
  @Override
  public DataSource.Factory<Integer, Inbox> getProfileThreads(final int accountId, final String sender,
      final int limit) {
    // Three placeholders: the account, the sender pattern, then the LIMIT value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT threads.*  FROM messages INNER JOIN threads ON messages._id = threads.first_message_id WHERE messages.account_id = ? AND messages.senders LIKE ? GROUP BY messages.thread_id ORDER BY messages.received_at DESC LIMIT ?", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    if (sender == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sender);
    }
    _argIndex = 3;
    // Bound as a long. SQLite treats a negative LIMIT as no upper bound, and a limit of 0 gives an
    // empty result.
    _statement.bindLong(_argIndex, limit);
    return new DataSource.Factory<Integer, Inbox>() {
      @Override
      public LimitOffsetDataSource<Inbox> create() {
        // The table list matches the two-argument variant, since the SQL differs only by the LIMIT
        // clause.
        return new LimitOffsetDataSource<Inbox>(__db, _statement, false, "attachments","message_folders","messages","threads") {
          @Override
          protected List<Inbox> convertRows(Cursor cursor) {
            final ArrayMap<Long, ArrayList<MessageAttachment>> _collectionAttachmentList = new ArrayMap<Long, ArrayList<MessageAttachment>>();
            final ArrayMap<String, ArrayList<MessageFolders>> _collectionFolders = new ArrayMap<String, ArrayList<MessageFolders>>();
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfFirstMessageId = cursor.getColumnIndexOrThrow("first_message_id");
            final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSenders = cursor.getColumnIndexOrThrow("senders");
            final int _cursorIndexOfReceivedAt = cursor.getColumnIndexOrThrow("received_at");
            final int _cursorIndexOfLastReceivedAt = cursor.getColumnIndexOrThrow("last_received_at");
            final int _cursorIndexOfLastHistoryId = cursor.getColumnIndexOrThrow("last_history_id");
            // Because of the inner LIMIT, a page here never holds more rows than limit.
            final List<Inbox> _result = new ArrayList<Inbox>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Inbox _item;
              final Integer _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getInt(_cursorIndexOfId);
              }
              final String _tmpThreadId;
              _tmpThreadId = cursor.getString(_cursorIndexOfThreadId);
              final Integer _tmpFirstMessageId;
              if (cursor.isNull(_cursorIndexOfFirstMessageId)) {
                _tmpFirstMessageId = null;
              } else {
                _tmpFirstMessageId = cursor.getInt(_cursorIndexOfFirstMessageId);
              }
              final Integer _tmpAccountId;
              if (cursor.isNull(_cursorIndexOfAccountId)) {
                _tmpAccountId = null;
              } else {
                _tmpAccountId = cursor.getInt(_cursorIndexOfAccountId);
              }
              final String _tmpSubject;
              _tmpSubject = cursor.getString(_cursorIndexOfSubject);
              final String _tmpSnippet;
              _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
              final String _tmpSenders;
              _tmpSenders = cursor.getString(_cursorIndexOfSenders);
              final String _tmpReceivedAt;
              _tmpReceivedAt = cursor.getString(_cursorIndexOfReceivedAt);
              final String _tmpLastReceivedAt;
              _tmpLastReceivedAt = cursor.getString(_cursorIndexOfLastReceivedAt);
              final String _tmpLastHistoryId;
              _tmpLastHistoryId = cursor.getString(_cursorIndexOfLastHistoryId);
              _item = new Inbox(_tmpId,_tmpThreadId,_tmpFirstMessageId,_tmpAccountId,_tmpSubject,_tmpSnippet,_tmpSenders,_tmpReceivedAt,_tmpLastReceivedAt,_tmpLastHistoryId);
              // As in the other profile query, the join guarantees a non-NULL first_message_id, so
              // this branch is taken for every row.
              if (!cursor.isNull(_cursorIndexOfFirstMessageId)) {
                final long _tmpKey = cursor.getLong(_cursorIndexOfFirstMessageId);
                ArrayList<MessageAttachment> _tmpAttachmentsCollection = _collectionAttachmentList.get(_tmpKey);
                if (_tmpAttachmentsCollection == null) {
                  _tmpAttachmentsCollection = new ArrayList<MessageAttachment>();
                  _collectionAttachmentList.put(_tmpKey, _tmpAttachmentsCollection);
                }
                _item.attachments = _tmpAttachmentsCollection;
              }
              if (!cursor.isNull(_cursorIndexOfThreadId)) {
                final String _tmpKey_1 = cursor.getString(_cursorIndexOfThreadId);
                ArrayList<MessageFolders> _tmpFoldersCollection = _collectionFolders.get(_tmpKey_1);
                if (_tmpFoldersCollection == null) {
                  _tmpFoldersCollection = new ArrayList<MessageFolders>();
                  _collectionFolders.put(_tmpKey_1, _tmpFoldersCollection);
                }
                _item.folders = _tmpFoldersCollection;
              }
              _result.add(_item);
            }
            // At most limit threads exist in total, so the keys passed here never exceed limit
            // either.
            __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_collectionAttachmentList);
            __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_collectionFolders);
            return _result;
          }
        };
      }
    };
  }

  // Fills each list in _map with the attachments whose message_id equals the list's key, appending
  // them in cursor order. The lists are the same objects the page's Inbox items hold, so nothing
  // is returned, and keys without attachments keep an empty list.
  private void __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(
      final ArrayMap<Long, ArrayList<MessageAttachment>> _map) {
    // With no keys, no query runs and nothing changes.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite allows at most 999 bound arguments, so large key sets are queried in chunks
    if (_map.size() > 999) {
      // Chunks copy key and list references, not list contents, so filling a chunk's lists fills
      // the caller's lists. For example, 2500 keys run as chunks of 999, 999 and 502; each
      // recursive call has at most 999 keys and takes the single-query path below.
      ArrayMap<Long, ArrayList<MessageAttachment>> _tmpInnerMap = new ArrayMap<Long, ArrayList<MessageAttachment>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is flushed at once and replaced with a fresh map, so no chunk ever exceeds
        // 999 keys.
        if (_tmpIndex == 999) {
          __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<MessageAttachment>>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the final partial chunk. With exactly 1998 keys, _tmpIndex is 0 here and no empty
      // query runs.
      if(_tmpIndex > 0) {
        __fetchRelationshipattachmentsAsmyinboxAndroidMyinboxDataclassesMessageAttachment(_tmpInnerMap);
      }
      // All keys were handled by the chunks. Falling through would run one query with more
      // arguments than allowed.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The columns are named explicitly and looked up by name below, so their order here does not
    // affect the mapping.
    _stringBuilder.append("SELECT `_id`,`account_id`,`message_id`,`attachment_id`,`filename`,`data`,`size`,`mime_type`,`cid`,`path`,`created_at` FROM `attachments` WHERE `message_id` IN (");
    final int _inputSize = _map.size();
    // Appends one comma-separated ? per key: three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key and no others, so the count stays within the limit checked above.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Arguments are bound in ArrayMap index order, matching placeholder positions 1 to n. The
    // order has no effect on which rows come back.
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      Long _item = _map.keyAt(i);
      // A null key would bind NULL, which matches no row under IN, so its list would stay empty.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_stmt);
    // The cursor is closed in finally, including on the early return below.
    try {
      // getColumnIndex returns -1 instead of throwing when message_id is absent. The method then
      // returns with every list left empty.
      final int _itemKeyIndex = _cursor.getColumnIndex("message_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Unlike the key column, these lookups throw, so a result missing any of these columns fails
      // the page load with IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfAttachmentId = _cursor.getColumnIndexOrThrow("attachment_id");
      final int _cursorIndexOfFilename = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfMimeType = _cursor.getColumnIndexOrThrow("mime_type");
      final int _cursorIndexOfCid = _cursor.getColumnIndexOrThrow("cid");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      while(_cursor.moveToNext()) {
        // A row with a NULL message_id cannot belong to any list and is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // The long key is boxed to Long to match the map. A row whose key has no list is
          // skipped, and no new entry is created.
          ArrayList<MessageAttachment> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final MessageAttachment _item;
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final Integer _tmpAccountId;
            if (_cursor.isNull(_cursorIndexOfAccountId)) {
              _tmpAccountId = null;
            } else {
              _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            }
            final Integer _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
            }
            final String _tmpAttachmentId;
            _tmpAttachmentId = _cursor.getString(_cursorIndexOfAttachmentId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpData;
            _tmpData = _cursor.getString(_cursorIndexOfData);
            final Integer _tmpSize;
            if (_cursor.isNull(_cursorIndexOfSize)) {
              _tmpSize = null;
            } else {
              _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            }
            final String _tmpMimeType;
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            final String _tmpCid;
            _tmpCid = _cursor.getString(_cursorIndexOfCid);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            // Arguments are positional and must follow the order of MessageAttachment's
            // constructor.
            _item = new MessageAttachment(_tmpId,_tmpAccountId,_tmpMessageId,_tmpAttachmentId,_tmpFilename,_tmpData,_tmpSize,_tmpMimeType,_tmpCid,_tmpPath,_tmpCreatedAt);
            // Appends to the shared list, so every Inbox holding this list sees the attachment.
            _tmpRelation.add(_item);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each list in _map with the message_folders rows whose thread_id equals the list's key. A
  // thread gets one MessageFolders per matching row, so a thread filed under one folder through
  // three messages gets three entries, each with its own message_id.
  private void __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(
      final ArrayMap<String, ArrayList<MessageFolders>> _map) {
    // An empty map means no query runs.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite allows at most 999 bound arguments, so large key sets are queried in chunks
    if (_map.size() > 999) {
      // Uses the same chunking as the attachment fetch. Chunks share list references with _map, so
      // chunked results land in the caller's lists.
      ArrayMap<String, ArrayList<MessageFolders>> _tmpInnerMap = new ArrayMap<String, ArrayList<MessageFolders>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<MessageFolders>>(999);
          _tmpIndex = 0;
        }
      }
      // Handles the remainder. For example, 1200 keys give one full chunk of 999 and this final
      // chunk of 201.
      if(_tmpIndex > 0) {
        __fetchRelationshipmessageFoldersAsmyinboxAndroidMyinboxDataclassesMessageFolders(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only message_folders is read and folders is not joined, so each entry carries folder_id
    // exactly as stored in this table.
    _stringBuilder.append("SELECT `_id`,`message_id`,`folder_id`,`thread_id` FROM `message_folders` WHERE `thread_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound as strings because the thread_id keys are Strings. A null key would bind NULL
    // and match nothing.
    for (int i = 0; i < _map.size(); i++) {
      String _item = _map.keyAt(i);
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // All placeholders are bound before the query runs; the argument count equals the key count.
    final Cursor _cursor = __db.query(_stmt);
    try {
      // Uses the same missing-column guard as the attachment fetch: without thread_id, every list
      // stays empty.
      final int _itemKeyIndex = _cursor.getColumnIndex("thread_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFolderId = _cursor.getColumnIndexOrThrow("folder_id");
      final int _cursorIndexOfThreadId = _cursor.getColumnIndexOrThrow("thread_id");
      while(_cursor.moveToNext()) {
        // The row's thread_id is the lookup key. Rows with a NULL key, or with a key that has no
        // list in this map, are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<MessageFolders> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final MessageFolders _item;
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final Integer _tmpMessageId;
            if (_cursor.isNull(_cursorIndexOfMessageId)) {
              _tmpMessageId = null;
            } else {
              _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
            }
            final Integer _tmpFolderId;
            if (_cursor.isNull(_cursorIndexOfFolderId)) {
              _tmpFolderId = null;
            } else {
              _tmpFolderId = _cursor.getInt(_cursorIndexOfFolderId);
            }
            final String _tmpThreadId;
            _tmpThreadId = _cursor.getString(_cursorIndexOfThreadId);
            // Arguments go in the order _id, message_id, folder_id, thread_id. Nullable integers
            // map SQL NULL to null.
            _item = new MessageFolders(_tmpId,_tmpMessageId,_tmpFolderId,_tmpThreadId);
            _tmpRelation.add(_item);
          }
        }
      }
    } finally {
      // Runs on every exit path, including the early return when thread_id is missing.
      _cursor.close();
    }
  }
}
