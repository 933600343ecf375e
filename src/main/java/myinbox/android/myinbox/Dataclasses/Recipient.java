package myinbox.android.myinbox.Dataclasses;

import java.io.Serializable;

/**
 * One recipient address, either bare or as "Name <address>". Serializable so that a list of them
 * can travel as an intent extra.
 */
public class Recipient implements Serializable {

    public String email;

    public Recipient(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
