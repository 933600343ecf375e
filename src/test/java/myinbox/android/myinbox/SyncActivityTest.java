/*
 * Runs the first sync of a signed-in account through SyncActivity, which is started with the
 * account id extra, and waits for the per-account synced flag in preferences. It then checks the
 * stored inbox and attachment folders. Finally it opens the MainActivity that sync starts and
 * expects the newest delivered message at the top.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.SyncActivity;
import myinbox.android.myinbox.Helpers.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J3: the first sync of an account, then its inbox. */
public class SyncActivityTest extends AppTest {

    @Test
    public void firstSyncStoresMailboxAndOpensInboxNewestFirst() throws Exception {
        Mailbox mailbox = signIn();
        // Delivered after sign-in, this is the newest message, so it must be sorted to the first
        // row.
        mailbox.deliver("zed@example.test", "Newest of all", "<p>hi</p>");
        long id = prefs().getLong("selectedId", 0);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, new Intent(context(), SyncActivity.class).putExtra("accountId", id)).setup().get();
        idleUntil(() -> prefs().getBoolean(id + "-synced", false));

        DatabaseHelper db = new DatabaseHelper(context());
        assertEquals("INBOX", db.getFolder(id, "INBOX").getFolderId());
        assertEquals(1, db.getAttachmentFolders(id).size());
        Intent next = shadowOf(sync).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        List<String> inbox = mailbox.threadIds("INBOX");
        // Waits until the list has one row for each inbox thread on the server and the top row is
        // bound.
        idleUntil(() -> list.getAdapter().getItemCount() == inbox.size() && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Newest of all", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subject)).getText().toString());
    }
}
