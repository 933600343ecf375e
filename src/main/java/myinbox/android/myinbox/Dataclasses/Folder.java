/*
 * Room entity for the folders table that also serves as a list item in the UI. icon, type and
 * selected are marked @Ignore, so they live only in memory and are never stored. Room builds rows
 * through the seven-argument constructor, the only one not marked @Ignore. The two UI constructors
 * set different field subsets.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.Nullable;

@Entity(tableName = "folders")
public class Folder {

    @PrimaryKey
    @Nullable
    public Integer _id = 0;
    @ColumnInfo(name = "folder_id")
    public String folderId;
    @Ignore
    public int icon;
    @ColumnInfo(name = "name")
    public String name;
    /**
     * count is stored in the unread_messages column.
     */
    @Nullable
    @ColumnInfo(name = "unread_messages")
    public Integer count = 0;
    @Ignore
    public String type;
    @ColumnInfo(name = "visibility")
    public String visibility;
    @Ignore
    public boolean selected;
    @ColumnInfo(name = "created_at")
    public String createdAt;
    @Nullable
    @ColumnInfo(name = "account_id")
    public Integer accountId = 0;

    @Ignore
    public Folder() {
    }

    /**
     * UI constructor. It sets icon and type, but leaves visibility, createdAt and accountId unset,
     * so accountId stays 0 and the others null.
     */
    @Ignore
    public Folder(int _id, String folderId, int icon, String name, int count, String type) {
        this._id = _id;
        this.folderId = folderId;
        this.icon = icon;
        this.name = name;
        this.count = count;
        this.type = type;
    }

    /**
     * Room calls this constructor, matching its parameter names to the field names. Its int
     * parameters are boxed into the nullable Integer fields.
     */
    public Folder(int _id, String folderId, String name, int count, String visibility, String createdAt, int accountId) {
        this._id = _id;
        this.folderId = folderId;
        this.name = name;
        this.count = count;
        this.visibility = visibility;
        this.createdAt = createdAt;
        this.accountId = accountId;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    @Ignore
    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Ignore
    public void setType(String type) {
        this.type = type;
    }

    @Ignore
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getId() {
        return _id;
    }

    public String getFolderId() {
        return folderId;
    }

    @Ignore
    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Ignore
    public String getType() {
        return type;
    }

    @Ignore
    public boolean isSelected() {
        return selected;
    }

}
