package myinbox.android.myinbox.Dataclasses;

/**
 * One entry of the settings list. The title doubles as the key of the settings screen it opens.
 */
public class SettingCategory {

    public int icon;
    public String title, description;

    public SettingCategory(int icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
