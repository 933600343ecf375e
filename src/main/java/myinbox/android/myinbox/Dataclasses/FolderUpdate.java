/*
 * Pairs an id with either a string folderId or an int attFolderId, depending on the constructor
 * used. The other value keeps its default, null or 0. Equality compares all three fields.
 */
package myinbox.android.myinbox.Dataclasses;

public class FolderUpdate {

    public long id;
    public String folderId;
    public int attFolderId;

    public FolderUpdate(long id, String folderId) {
        this.id = id;
        this.folderId = folderId;
    }

    public FolderUpdate(long id, int attFolderId) {
        this.id = id;
        this.attFolderId = attFolderId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public void setAttFolderId(int attFolderId) {
        this.attFolderId = attFolderId;
    }

    public long getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public int getAttFolderId() {
        return attFolderId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FolderUpdate)) return false;
        FolderUpdate other = (FolderUpdate) o;
        // Objects.equals treats two null folderIds as equal.
        return id == other.id && attFolderId == other.attFolderId && java.util.Objects.equals(folderId, other.folderId);
    }

    @Override
    public int hashCode() {
        // Only id is hashed, truncated to int. Equal objects share an id, so this agrees with
        // equals, but ids that differ by a multiple of 2^32 collide.
        return (int) id;
    }
}
