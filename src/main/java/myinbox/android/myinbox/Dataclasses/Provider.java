/*
 * Plain holder, not a Room entity, for a provider entry: a numeric id, an icon string and a
 * display name, all set by the constructor and changeable through setters.
 */
package myinbox.android.myinbox.Dataclasses;

public class Provider {

    public int id;
    public String icon, providerName;

    public Provider(int id, String icon, String providerName) {
        this.id = id;
        this.icon = icon;
        this.providerName = providerName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getProviderName() {
        return providerName;
    }
}
