package myinbox.android.myinbox.Dataclasses;

/**
 * Plain holder for one row of the accounts table, with no Room annotations. id is the local row
 * id and accountId the server's id for the account.
 */
public class Account {

    public long id;
    public int accountId;
    /**
     * The server sends the text "null" when there is no picture, and callers compare with it.
     */
    public String name, email, profilePicture;
    public boolean selected;

    public Account() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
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

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getId() {
        return id;
    }

    public int getAccountId() {
        return accountId;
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

    public boolean isSelected() {
        return selected;
    }
}
