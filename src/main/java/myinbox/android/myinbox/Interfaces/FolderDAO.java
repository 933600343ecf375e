/*
 * Room data-access interface that looks up one folder row by its numeric _id column.
 */
package myinbox.android.myinbox.Interfaces;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import myinbox.android.myinbox.Dataclasses.Folder;

@Dao
public interface FolderDAO {
    @Query("SELECT * FROM folders WHERE _id = :folderId")
    public Folder getFolder(int folderId);
}
