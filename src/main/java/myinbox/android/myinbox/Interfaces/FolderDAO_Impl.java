/*
 * Implements FolderDAO against a RoomDatabase by running the folder lookup with the requested id
 * bound in and mapping the first result row into a Folder. Columns are located by name, so column
 * order in the table does not matter. Nullable integer columns become null rather than 0. The
 * cursor and the pooled statement are always released in the finally block, whether the lookup
 * returns a folder, returns null or throws.
 */
package myinbox.android.myinbox.Interfaces;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import myinbox.android.myinbox.Dataclasses.Folder;

@SuppressWarnings({"unchecked", "deprecation"})
public class FolderDAO_Impl implements FolderDAO {
  private final RoomDatabase __db;

  public FolderDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Folder getFolder(int folderId) {
    final String _sql = "SELECT * FROM folders WHERE _id = ?";
    // Borrows a pooled statement sized for one bound argument; it has to be handed back with
    // release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, folderId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each lookup throws IllegalArgumentException if the folders table has no column of that
      // name, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfFolderId = _cursor.getColumnIndexOrThrow("folder_id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfUnreadMessages = _cursor.getColumnIndexOrThrow("unread_messages");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfVisibility = _cursor.getColumnIndexOrThrow("visibility");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final Folder _result;
      // Only the first row is mapped; when the query matches nothing the method returns null
      // instead of throwing.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId;
        // getInt would report 0 for a NULL column, so the isNull check keeps a missing id distinct
        // from a real 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpFolder_id;
        _tmpFolder_id = _cursor.getString(_cursorIndexOfFolderId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Integer _tmpUnread_messages;
        if (_cursor.isNull(_cursorIndexOfUnreadMessages)) {
          _tmpUnread_messages = null;
        } else {
          _tmpUnread_messages = _cursor.getInt(_cursorIndexOfUnreadMessages);
        }
        final Integer _tmpAccount_id;
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _tmpAccount_id = null;
        } else {
          _tmpAccount_id = _cursor.getInt(_cursorIndexOfAccountId);
        }
        final String _tmpVisibility;
        _tmpVisibility = _cursor.getString(_cursorIndexOfVisibility);
        final String _tmpCreated_at;
        _tmpCreated_at = _cursor.getString(_cursorIndexOfCreatedAt);
        // The Folder constructor takes visibility and created_at before account_id, so the
        // argument order differs from the column order read above.
        _result = new Folder(_tmpId,_tmpFolder_id,_tmpName,_tmpUnread_messages,_tmpVisibility,_tmpCreated_at,_tmpAccount_id);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
