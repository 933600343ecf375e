/*
 * Mutable holder for one category entry: an icon resource, a name, a type, an array of extensions,
 * a folder id, a count and a selection flag. Fields are public and also have plain getters and
 * setters.
 */
package myinbox.android.myinbox.Dataclasses;

public class Category {

    public long id;
    public int folderId;
    public int icon;
    public String name;
    public String type;
    /**
     * The array is stored and returned by reference. Changes made through either side are seen by
     * both.
     */
    public String[] extensions;
    /**
     * No constructor sets count, so it stays 0 until setCount is called.
     */
    public int count;
    public boolean selected;

    public Category() {
    }

    /**
     * This constructor leaves id and folderId at 0 and selected at false.
     */
    public Category(int icon, String name, String type, String[] extensions) {
        this.icon = icon;
        this.name = name;
        this.type = type;
        this.extensions = extensions;
    }

    /**
     * Same as the four-argument form, but also sets the id and folder id.
     */
    public Category(long id, int folderId, int icon, String name, String type, String[] extensions) {
        this.id = id;
        this.folderId = folderId;
        this.icon = icon;
        this.name = name;
        this.type = type;
        this.extensions = extensions;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getId() {
        return id;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public boolean isSelected() {
        return selected;
    }
}
