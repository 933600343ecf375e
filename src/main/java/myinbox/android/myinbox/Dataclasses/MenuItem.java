package myinbox.android.myinbox.Dataclasses;

/**
 * One entry of the overflow popup. id is what the click handler switches on, not the position.
 */
public class MenuItem {

    public int id;
    public int icon;
    public String title;

    public MenuItem(int id, int icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
