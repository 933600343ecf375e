/*
 * Room entity for the attachments table, one row per attachment. Each row points through
 * message_id to a Message row's _id. Because of the cascade, deleting a message also deletes its
 * attachment rows. The constructor takes every column in declaration order.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "attachments", foreignKeys = @ForeignKey(entity = Message.class,
        parentColumns = "_id", childColumns = "message_id", onDelete = ForeignKey.CASCADE))
public class Attachments {

    @PrimaryKey
    public Integer _id = 0;
    @ColumnInfo(name = "account_id")
    public Integer accountId = 0;
    /**
     * Under the foreign key, this must name an existing message _id when a row is written.
     */
    @ColumnInfo(name = "message_id")
    public Integer messageId = 0;
    @ColumnInfo(name = "attachment_id")
    public String attachmentId;
    @ColumnInfo(name = "filename")
    public String filename;
    @ColumnInfo(name = "data")
    public String data;
    @ColumnInfo(name = "size")
    public Integer size = 0;
    @ColumnInfo(name = "mime_type")
    public String mimeType;
    @ColumnInfo(name = "cid")
    public String cid;
    @ColumnInfo(name = "path")
    public String path;
    @ColumnInfo(name = "created_at")
    public String createdAt;

    /**
     * Each parameter maps one-to-one onto a column. The int arguments are boxed into the Integer
     * fields.
     */
    public Attachments(int _id, int accountId, int messageId, String attachmentId, String filename, String data, int size, String mimeType, String cid, String path, String createdAt) {
        this._id = _id;
        this.accountId = accountId;
        this.messageId = messageId;
        this.attachmentId = attachmentId;
        this.filename = filename;
        this.data = data;
        this.size = size;
        this.mimeType = mimeType;
        this.cid = cid;
        this.path = path;
        this.createdAt = createdAt;
    }
}
