/*
 * Links a message to a folder in the message_folders table, also carrying the thread id so
 * Inbox.folders can gather the folders of a whole thread. The foreign key ties message_id to
 * messages._id with CASCADE, so deleting a message row deletes its folder rows.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.Nullable;

@Entity(tableName = "message_folders", foreignKeys = @ForeignKey(entity = Message.class, parentColumns = "_id", childColumns = "message_id", onDelete = ForeignKey.CASCADE))
public class MessageFolders {

    /**
     * _id has no default and no auto-generation; it starts null until setId or the Room
     * constructor assigns it.
     */
    @PrimaryKey
    public Integer _id;

    @ColumnInfo(name = "message_id")
    @Nullable
    public Integer messageId = 0;

    /**
     * The Inbox folders relation matches on this column, not on message_id.
     */
    @ColumnInfo(name = "thread_id")
    public String threadId;

    @ColumnInfo(name = "folder_id")
    @Nullable
    public Integer folderId = 0;

    public void setId(int id) {
        this._id = id;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setThreadId(String threadId) { this.threadId = threadId; }

    public MessageFolders(int id, int messageId, int folderId, String threadId) {
        this._id = id;
        this.messageId = messageId;
        this.folderId = folderId;
        this.threadId = threadId;
    }

    @Ignore
    public MessageFolders() {
    }

    public int getId() {
        return _id;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getThreadId() {
        return threadId;
    }
}
