/*
 * Robolectric tests for the search screen, the contacts list, a sender's profile and the lists
 * that open from that profile, run against a server-side mail stub. Each test signs in, syncs to
 * the device database and then builds an activity. It waits with idleUntil for background loads to
 * show, and reads the intents the screen started through next. The tests share preferences keyed
 * by "selectedId", read by account(), and a DatabaseHelper whose queries take that account.
 * Subjects that carry System.nanoTime() match only the mail the same test delivered.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.ListActivity;
import myinbox.android.myinbox.Activities.OAuthActivity;
import myinbox.android.myinbox.Activities.ProfileActivity;
import myinbox.android.myinbox.Activities.SearchActivity;
import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J16 search, J17 a sender's profile and its lists, J18 all contacts. A tall screen, so each list has room. */
@Config(qualifiers = "h1000dp")
public class SearchActivityTest extends AppTest {

    /**
     * Takes the next entry from the shadow's queue of started activities, so calls must follow the
     * order of the clicks. Fails unless the target class matches, and returns the intent so its
     * extras can be checked. When nothing was started, the shadow returns null and the
     * getComponent call throws, which also fails the test.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Gives the local id of the selected account, or 0 when none is stored. It is read fresh on
     * each call, so a wait condition can see it change after another sign-in.
     */
    private long account() {
        return prefs().getLong("selectedId", 0);
    }

    @Test
    public void searchShowsContactsThenLocalAndServerResults() throws Exception {
        Mailbox box = signIn();
        // Syncing before the next two deliveries leaves those two threads on the server only, so
        // the device can hold them only if the search fetches them.
        sync();
        String nonce = String.valueOf(System.nanoTime());
        String fresh = box.deliver("Zoe Park <zoe@example.test>", "Project plan " + nonce, "<p>Budget.</p>").getString("thread_id");
        // This thread has "Project" but not "plan", so it would be stored only if the server got
        // the two words as separate queries.
        String decoy = box.deliver("Zoe Park <zoe@example.test>", "Project budget " + nonce, "<p>Numbers.</p>").getString("thread_id");

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView contacts = search.findViewById(R.id.contacts);
        // Waits for exactly seven contact rows from the synced data before clicking one of them.
        idleUntil(() -> contacts.getChildCount() == 7);
        row(contacts, "carol@example.test").performClick();
        // A contact row starts a compose screen whose recipients list holds only that address.
        assertEquals(Arrays.asList("carol@example.test"), next(search, ComposeActivity.class).getSerializableExtra("recipients"));
        search.findViewById(R.id.moreContacts).performClick();
        // The default of false makes the check fail when the extra is missing.
        assertTrue(next(search, ListActivity.class).getBooleanExtra("contacts", false));

        // Two words: the local match shows, the end of it asks the server, which adds the thread it alone had.
        EditText query = search.findViewById(R.id.query);
        query.setText("Project plan");
        // The search is submitted through the editor action, as the keyboard's search key would,
        // not by the text change alone.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView messages = search.findViewById(R.id.messages);
        // The first check needs the server-only thread. The second needs a line break right after
        // "Project plan", which is a thread synced earlier and not the nonce one.
        idleUntil(() -> shown(messages).contains("Project plan " + nonce) && shown(messages).contains("Project plan\n"));
        assertEquals(View.GONE, search.findViewById(R.id.contactResults).getVisibility());
        DatabaseHelper db = new DatabaseHelper(context());
        // getThread gives -1 for a thread the device does not hold, so this proves the server
        // result was stored.
        assertTrue(db.getThread(account(), fresh) != -1);
        // The query reached the server whole: a thread with only one of its words was not stored.
        assertEquals(-1, db.getThread(account(), decoy));

        // The click goes to the message view inside the row, which opens the thread by its server
        // id.
        row(messages, "Project plan " + nonce).findViewById(R.id.message).performClick();
        assertEquals(fresh, next(search, ThreadActivity.class).getStringExtra("threadId"));

        // Clearing empties the query and brings the contact results back in place of the message
        // list.
        shadowOf(search).clickMenuItem(R.id.clear);
        assertEquals("", query.getText().toString());
        idleUntil(() -> search.findViewById(R.id.contactResults).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, messages.getVisibility());

        // A word no local thread has: the empty local list asks the server, and its thread shows.
        box.deliver("Zoe Park <zoe@example.test>", "Lantern walk " + nonce, "<p>At dusk.</p>");
        // "Lantern" appears only in mail delivered after the sync, so any result can only come
        // from the server.
        query.setText("Lantern");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> shown(messages).contains("Lantern walk " + nonce));
    }

    @Test
    public void contactsListRefreshesFromServer() throws Exception {
        signIn();
        sync();
        DatabaseHelper db = new DatabaseHelper(context());
        // Deleting Bob locally leaves six of the seven contacts, so a refresh must bring him back.
        for (Contact contact : db.getContacts(account())) {
            if (contact.getEmail().equals("bob@example.test")) db.removeContact(contact.id);
        }

        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("contacts", true)).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        idleUntil(() -> rows.getChildCount() > 0);
        // Counts adapter items, not laid-out rows, after the first row appears.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertFalse(shown(rows).contains("Bob Stone"));

        // The pull refresh restores Bob from the server, giving seven items again.
        pull((SwipeRefreshLayout) list.findViewById(R.id.swipeRefresh));
        idleUntil(() -> shown(rows).contains("Bob Stone"));
        assertEquals(7, rows.getAdapter().getItemCount());
        row(rows, "bob@example.test").performClick();
        assertEquals(Arrays.asList("bob@example.test"), next(list, ComposeActivity.class).getSerializableExtra("recipients"));
    }

    @Test
    public void profileShowsSenderAndOpensItsLists() throws Exception {
        signIn();
        sync();
        Intent intent = new Intent().putExtra("emailAddress", "dan@example.test").putExtra("fullName", "Dan Ortiz");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        RecyclerView messages = profile.findViewById(R.id.messages);
        idleUntil(() -> shown(messages).contains("Quarterly report"));
        // The initials are the first letters of the two words of the full name: "Dan Ortiz" gives
        // "DO".
        assertEquals("DO", ((TextView) profile.findViewById(R.id.firstChars)).getText().toString());
        assertEquals("Dan Ortiz", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        // The lookbehind split keeps each line break, so element 0 is the first attachment line
        // with its "\n". That must be exactly "report.pdf".
        assertEquals("report.pdf\n", shown(profile.findViewById(R.id.attachments)).split("(?<=\n)")[0]);

        profile.findViewById(R.id.emailAddress).performClick();
        assertEquals(Arrays.asList("dan@example.test"), next(profile, ComposeActivity.class).getSerializableExtra("recipients"));
        // A long click copies the address to the clipboard instead of composing.
        profile.findViewById(R.id.emailAddress).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("dan@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(profile).clickMenuItem(R.id.addToContact);
        // The add-to-contact action goes through the queue of activities started for a result, not
        // through next.
        Intent insert = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Dan Ortiz", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("dan@example.test", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        profile.findViewById(R.id.moreAttachments).performClick();
        // The started intent is built as-is, so the list runs with the extras the profile gave it.
        ListActivity files = Robolectric.buildActivity(ListActivity.class, next(profile, ListActivity.class)).setup().get();
        idleUntil(() -> shown(files.findViewById(R.id.list)).contains("report.pdf"));

        profile.findViewById(R.id.moreMessages).performClick();
        Intent more = next(profile, ListActivity.class);
        assertEquals("messages", more.getStringExtra("type"));
        ListActivity threads = Robolectric.buildActivity(ListActivity.class, more).setup().get();
        idleUntil(() -> shown(threads.findViewById(R.id.list)).contains("Quarterly report"));
    }

    /** The profile holds three of the sender's threads and no attachments of others; the list holds them all. */
    @Test
    public void profileListsHoldOnlyTheSendersMail() throws Exception {
        Mailbox box = signIn();
        // A unique address makes every one of the four threads this sender's and no others.
        String sender = "quinn" + System.nanoTime() + "@example.test";
        for (int i = 1; i <= 4; i++) box.deliver("Quinn Vale <" + sender + ">", "Note " + i, "<p>Note.</p>");
        sync();

        Intent intent = new Intent().putExtra("emailAddress", sender).putExtra("fullName", "Quinn Vale");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        RecyclerView messages = profile.findViewById(R.id.messages);
        // The profile stops at three rows although four threads were synced.
        idleUntil(() -> messages.getChildCount() == 3);
        assertEquals(3, messages.getAdapter().getItemCount());
        // The button is hidden since the sender sent no attachments.
        assertEquals(View.GONE, profile.findViewById(R.id.moreAttachments).getVisibility());

        // All of them, pull to refresh brings a new one, and selected rows can be deleted and snoozed.
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent().putExtra("type", "messages").putExtra("emailAddress", sender)).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // The full list shows all four threads.
        idleUntil(() -> rows.getAdapter().getItemCount() == 4);
        // Delivered after the sync, so only the pull refresh can bring it in.
        box.deliver("Quinn Vale <" + sender + ">", "Note 5", "<p>Note.</p>");
        pull((SwipeRefreshLayout) list.findViewById(R.id.swipeRefresh));
        idleUntil(() -> shown(rows).contains("Note 5"));

        String trashed = null;
        for (Inbox thread : new DatabaseHelper(context()).getProfileThreads(account(), sender)) {
            if (thread.getSubject().equals("Note 5")) trashed = thread.getThreadId();
        }
        // The lambda below needs an effectively final copy of the id found in the loop.
        final String trashedId = trashed;
        // A long click selects the row, so the delete action applies to it.
        row(rows, "Note 5").findViewById(R.id.message).performLongClick();
        shadowOf(list).clickMenuItem(R.id.delete);
        // Waits until the server mailbox marks that thread as trashed.
        idleUntil(() -> box.threadLabels(trashedId).contains("TRASH"));

        PowerManager power = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        // The shadow power manager reports the app as exempt from battery optimizations before the
        // snooze is chosen.
        shadowOf(power).setIgnoringBatteryOptimizations(context().getPackageName(), true);
        // Waits for five laid-out rows before selecting "Note 4".
        idleUntil(() -> rows.getChildCount() == 5);
        row(rows, "Note 4").findViewById(R.id.message).performLongClick();
        shadowOf(list).clickMenuItem(R.id.snooze);
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.ok)).performClick();
        // After the snooze, the list holds four items and "Note 4" is gone.
        idleUntil(() -> rows.getAdapter().getItemCount() == 4 && !shown(rows).contains("Note 4"));
    }

    /** With a second account stored, a search lists only the selected account's threads, whatever field matches. */
    @Test
    public void searchKeepsToTheSelectedAccount() throws Exception {
        Mailbox box = signIn();
        String nonce = String.valueOf(System.nanoTime());
        box.deliver("Zoe Park <zoe@example.test>", "Harbour trip " + nonce, "<p>Boats.</p>");
        sync();
        long first = account();
        // The server-side account id is kept alongside the local id so both can be restored later.
        int firstServerId = prefs().getInt("selectedAccountId", 0);
        String redirect = followSignIn(authorizationUrl(1));
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        // Waits until the second sign-in has changed the selected account.
        idleUntil(() -> account() != first);
        // Mail goes to the second account's mailbox and shares the word "Harbour" with the first
        // account's thread.
        server.getMailbox("ada@sample.test").deliver("Zoe Park <zoe@example.test>", "Harbour tour " + nonce, "<p>Ships.</p>");
        sync();
        // Both ids are put back, and commit writes them at once, so the search screen opens on the
        // first account.
        prefs().edit().putLong("selectedId", first).putInt("selectedAccountId", firstServerId).commit();

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = search.findViewById(R.id.query);
        query.setText("Harbour");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView messages = search.findViewById(R.id.messages);
        idleUntil(() -> shown(messages).contains("Harbour trip " + nonce));
        // The second account's thread must not appear even though its subject matches.
        assertFalse(shown(messages).contains("Harbour tour " + nonce));
    }

    /** Server pages whose threads are all stored already lead on to the next page. */
    @Test
    public void searchPagesPastThreadsStoredAlready() throws Exception {
        Mailbox box = signIn();
        String older = box.deliver("Zoe Park <zoe@example.test>", "Gala archive", "<p>Old.</p>").getString("thread_id");
        // Changes this thread's labels on the server before any sync. The check below then shows
        // it is stored only through the search.
        new RequestHelper(context()).moveThread(older, new JSONArray().put("INBOX"), new JSONArray());
        Thread.sleep(1100); // the server keeps times in seconds: the others come a second later
        // Fifty newer matches, synced next, make the server's first result page one the device
        // already holds.
        for (int i = 0; i < 50; i++) box.deliver("Zoe Park <zoe@example.test>", "Gala " + i, "<p>New.</p>");
        sync();

        // The server's first page holds the 50 synced threads; its second holds the one not synced.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = search.findViewById(R.id.query);
        query.setText("Gala");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView messages = search.findViewById(R.id.messages);
        // A new helper reads the database on each check, and the wait ends only when the old
        // thread is both stored and shown.
        idleUntil(() -> new DatabaseHelper(context()).getThread(account(), older) != -1 && shown(messages).contains("Gala archive"));
    }

    /** A sender with no picture, a name ending in a space and no thread on the device. */
    @Test
    public void senderWithoutThreadsShowsAndRefreshes() throws Exception {
        signIn();
        sync();
        // With the trailing space, the second word of the name is empty.
        Intent intent = new Intent().putExtra("emailAddress", "cher@example.test").putExtra("fullName", "Cher ");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The empty word adds no letter, so only "C" shows.
        assertEquals("C", ((TextView) profile.findViewById(R.id.firstChars)).getText().toString());

        profile.findViewById(R.id.moreMessages).performClick();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, next(profile, ListActivity.class)).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefresh);
        pull(refresh);
        // The refresh must end by itself, with the list still empty rather than left loading.
        idleUntil(() -> !refresh.isRefreshing());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
