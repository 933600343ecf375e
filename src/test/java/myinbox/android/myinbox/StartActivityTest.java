/*
 * Checks where StartActivity sends the user at launch by building it and reading the first
 * activity it starts. Before each check, the signed-in flag, the selected account id and the
 * per-account synced flag are set in shared preferences. Signed out leads to sign-in, signed in
 * but not synced leads to SyncActivity with the account id, and synced leads to MainActivity.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import myinbox.android.myinbox.Activities.AuthenticateActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.StartActivity;
import myinbox.android.myinbox.Activities.SyncActivity;
import myinbox.android.myinbox.Helpers.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: where the app goes at launch. */
public class StartActivityTest extends AppTest {

    private Intent route() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void signedOutGoesToSignIn() {
        Intent next = route();
        assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(AuthenticateActivity.class, next).setup().get().findViewById(R.id.providers));
    }

    @Test
    public void unsyncedAccountGoesToSync() {
        // No account row is stored for id 7, yet the id is expected to be passed on unchanged as
        // the "accountId" extra.
        prefs().edit().putBoolean("authenticated", true).putLong("selectedId", 7).apply();
        Intent next = route();
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getLongExtra("accountId", 0));
    }

    @Test
    public void syncedAccountGoesToInbox() {
        DatabaseHelper db = new DatabaseHelper(context());
        // The synced key and selectedId use the local row id that addAccount returns, not the
        // server id 3.
        long id = db.addAccount(3, "Ada", "ada@example.test", "null", "examplemail");
        // Stores a folder for each of the seven labels, so the inbox has its folders without any
        // sync having run.
        for (String label : new String[] {"INBOX", "UNREAD", "STARRED", "DRAFT", "SENT", "SPAM", "TRASH"}) {
            db.addFolder(id, label, label, 0, "labelShow");
        }
        prefs().edit().putBoolean("authenticated", true).putLong("selectedId", id).putBoolean(id + "-synced", true).apply();
        Intent next = route();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.bottombar));
        // No messages were stored, so the inbox list has no rows.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }
}
