/*
 * Holds one attachment as a Room row in the attachments table: owning account and message,
 * attachment id, filename, data, size, MIME type, content id, local path and creation time. Its
 * message_id column is what Inbox.attachments matches against a thread's first_message_id. The
 * icon field is a drawable resource id for display and is never stored.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import myinbox.android.myinbox.R;

@Entity(tableName = "attachments")
public class MessageAttachment {

    @PrimaryKey
    public Integer _id = 0;

    @ColumnInfo(name = "account_id")
    public Integer accountId = 0;

    /**
     * Integer id matched by the Inbox attachments relation against first_message_id.
     */
    @ColumnInfo(name = "message_id")
    public Integer messageId = 0;

    @ColumnInfo(name = "attachment_id")
    public String attachmentId;

    @ColumnInfo(name = "filename")
    public String name;

    @ColumnInfo(name = "data")
    public String data;

    @ColumnInfo(name = "size")
    public Integer size = 0;

    @ColumnInfo(name = "mime_type")
    public String type;

    @ColumnInfo(name = "cid")
    public String cid;

    @ColumnInfo(name = "path")
    public String path;

    @ColumnInfo(name = "created_at")
    public String createdAt;

    /**
     * Defaults to the generic file drawable; setIcon or the (icon, name) constructor replace it.
     */
    @Ignore
    public int icon = R.drawable.ic_file;

    public void setId(int id) {
        this._id = id;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MessageAttachment(int id, int accountId, int messageId, String attachmentId, String name, String data, int size, String type, String cid, String path, String createdAt) {
        this._id = id;
        this.accountId = accountId;
        this.messageId = messageId;
        this.attachmentId = attachmentId;
        this.name = name;
        this.data = data;
        this.size = size;
        this.type = type;
        this.cid = cid;
        this.path = path;
        this.createdAt = createdAt;
    }

    @Ignore
    public MessageAttachment() {

    }

    /**
     * Display-only attachment: only icon and name are set, ids and size stay 0.
     */
    @Ignore
    public MessageAttachment(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public int getId() {
        return _id;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
