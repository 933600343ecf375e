package myinbox.android.myinbox.Dataclasses;

/**
 * Plain holder for one row of the contacts table. profilePicture may be null or the text "null".
 */
public class Contact {

    public long id;
    public String name, email, profilePicture;

    public Contact() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getProfilePicture() {
        return profilePicture;
    }
}
