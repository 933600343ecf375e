package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.FolderActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.Viewholders.ThreadHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J12 folders tab and J13 FolderActivity, against the stub server. */
@Config(qualifiers = "h1600dp")
public class FolderActivityTest extends AppTest {

    /** Every visible text under a view. */
    static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            all.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /** The row of a list that shows this text, or null. */
    static View visibleRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Types a name into the open create-folder dialog and saves it. */
    static void nameDialog(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folderName)).setText(name);
        dialog.findViewById(R.id.add).performClick();
    }

    /** The server as another client of the same account changes it. */
    RequestHelper api() {
        return new RequestHelper(context());
    }

    /** Syncs, starts MainActivity and selects a tab. */
    MainActivity tab(int tab) throws Exception {
        sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        idleUntil(() -> list(main).getChildCount() > 0);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(activity instanceof MainActivity ? R.id.recyclerview : R.id.emails);
    }

    /** Taps a folder in the folders tab and starts the FolderActivity it asks for. */
    private FolderActivity open(MainActivity main, String folder) {
        visibleRow(list(main), folder).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
    }

    /** Waits until the folder shows this thread and its page load is over. */
    private void shows(FolderActivity folder, String subject) throws Exception {
        idleUntil(() -> visibleRow(list(folder), subject) != null && folder.findViewById(R.id.loadMore).getVisibility() == View.GONE);
    }

    private String localLabel(String name) {
        for (Folder f : new DatabaseHelper(context()).getFolders(prefs().getLong("selectedId", 0))) {
            if (f.getName().equals(name)) return f.getFolderId();
        }
        return null;
    }

    /** A new thread on the server, moved out of INBOX into a folder. */
    private String threadIn(Mailbox box, String folder, String subject) throws Exception {
        String thread = box.deliver("Fly Away <booking@flyaway.example>", subject, "<p>Seat 12A</p>").getString("thread_id");
        api().moveThread(thread, new JSONArray().put("INBOX"), new JSONArray().put(folder));
        return thread;
    }

    @Test
    public void foldersTabListsCreatesAndRefreshes() throws Exception {
        Mailbox box = signIn();
        MainActivity main = tab(R.id.folders);
        RecyclerView list = list(main);
        List<String> shown = texts(list);
        for (String name : new String[] {"All emails", "Drafts", "Spam", "Sent", "Starred", "Trash", "Work", "Travel"}) {
            assertTrue(name, shown.contains(name));
        }
        assertFalse(shown.contains("IMPORTANT"));
        // "All emails" counts the unread of the account's first label, INBOX.
        assertEquals("1", ((TextView) visibleRow(list, "All emails").findViewById(R.id.count)).getText().toString());
        assertEquals("0", ((TextView) visibleRow(list, "Sent").findViewById(R.id.count)).getText().toString());

        main.findViewById(R.id.fab).performClick();
        nameDialog("Receipts J12");
        idleUntil(() -> visibleRow(list, "Receipts J12") != null);
        assertEquals("Receipts J12", box.labelName(localLabel("Receipts J12")));

        // A folder that is on the server but not on the device comes in when the tab is tapped again.
        String created = localLabel("Receipts J12");
        new DatabaseHelper(context()).removeFolder(created);
        main.findViewById(R.id.folders).performClick();
        idleUntil(() -> created.equals(localLabel("Receipts J12")) && visibleRow(list, "Receipts J12") != null);
    }

    @Test
    public void folderListsOpensRenamesAndDeletes() throws Exception {
        Mailbox box = signIn();
        String label = new JSONObject(api().createFolder("Trips J13")).getString("id");
        String thread = threadIn(box, label, "Your trip");
        FolderActivity folder = open(tab(R.id.folders), "Trips J13");
        assertEquals("Trips J13", folder.getSupportActionBar().getTitle());

        // Nothing of it was synced, so the folder loads its first page from the server.
        shows(folder, "Your trip");
        assertNotNull(prefs().getString(prefs().getLong("selectedId", 0) + "-" + label + "NextPageToken", null));

        visibleRow(list(folder), "Your trip").findViewById(R.id.message).performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(thread, open.getStringExtra("threadId"));
        assertEquals(label, open.getStringExtra("folderId"));

        shadowOf(folder).clickMenuItem(R.id.rename);
        nameDialog("Voyages J13");
        assertEquals("Voyages J13", folder.getSupportActionBar().getTitle());
        assertEquals(label, localLabel("Voyages J13"));
        idleUntil(() -> "Voyages J13".equals(box.labelName(label)));

        shadowOf(folder).clickMenuItem(R.id.remove);
        idleUntil(folder::isFinishing);
        assertNull(box.labelName(label));
        assertNull(localLabel("Voyages J13"));
        assertEquals(MainActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allEmailsRefreshesFromTheServerAndOnNewMessage() throws Exception {
        Mailbox box = signIn();
        FolderActivity folder = open(tab(R.id.folders), "All emails");
        assertNull(folder.getIntent().getStringExtra("folderId"));
        // Synced inbox threads show at once; reaching their end loads the rest of the mail.
        shows(folder, "Slides for Monday");

        String thread = box.deliver("Hal Moss <hal@example.test>", "Fresh news", "<p>Hello</p>").getString("thread_id");
        pull(folder.findViewById(R.id.swipeRefresh));
        // The new thread comes in above the row shown first, so scroll up to it as a user would.
        idleUntil(() -> {
            list(folder).scrollToPosition(0);
            return visibleRow(list(folder), "Fresh news") != null;
        });

        // A push reloads the list from the database, without changing the shown list in place (C-9).
        new DatabaseHelper(context()).removeThread(prefs().getLong("selectedId", 0), thread);
        folder.sendBroadcast(new Intent("newmessage"));
        idleUntil(() -> visibleRow(list(folder), "Fresh news") == null);
        assertNotNull(visibleRow(list(folder), "Lunch on Friday?"));
    }

    @Test
    public void eachFolderPagesWithItsOwnToken() throws Exception {
        Mailbox box = signIn();
        threadIn(box, "SPAM", "Win a cruise");
        MainActivity main = tab(R.id.folders);
        long account = prefs().getLong("selectedId", 0);
        FolderActivity trash = open(main, "Trash");
        idleUntil(() -> prefs().contains(account + "-TRASHNextPageToken") && trash.findViewById(R.id.loadMore).getVisibility() == View.GONE);
        String trashToken = prefs().getString(account + "-TRASHNextPageToken", null);

        // Spam starts from its own first page, not from where Trash stopped.
        FolderActivity spam = open(main, "Spam");
        shows(spam, "Win a cruise");
        assertNotNull(prefs().getString(account + "-SPAMNextPageToken", null));
        assertEquals(trashToken, prefs().getString(account + "-TRASHNextPageToken", null));
        assertFalse(prefs().contains(account + "-AllNextPageToken"));

        // A Spam thread opens with its remote images blocked.
        visibleRow(list(spam), "Win a cruise").findViewById(R.id.message).performClick();
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, shadowOf(spam).getNextStartedActivity()).setup().get();
        idleUntil(() -> ((RecyclerView) thread.findViewById(R.id.messages)).getChildCount() > 0);
        ThreadHolder message = (ThreadHolder) ((RecyclerView) thread.findViewById(R.id.messages)).findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, message.downloadImages.getVisibility());
    }

    @Test
    public void emptyTrashDeletesTheTrashedThreadsOnly() throws Exception {
        Mailbox box = signIn();
        String trashed = box.deliver("Old Shop <orders@oldshop.example>", "Old receipt", "<p>Paid</p>").getString("thread_id");
        api().trashThread(trashed);
        List<String> inbox = box.threadIds("INBOX");
        FolderActivity trash = open(tab(R.id.folders), "Trash");
        shows(trash, "Old receipt");

        shadowOf(trash).clickMenuItem(R.id.clear);
        idleUntil(() -> box.threadIds("TRASH").isEmpty() && visibleRow(list(trash), "Old receipt") == null);
        assertTrue(box.threadLabels(trashed).isEmpty());
        assertEquals(inbox, box.threadIds("INBOX"));
        DatabaseHelper db = new DatabaseHelper(context());
        long account = prefs().getLong("selectedId", 0);
        assertEquals(-1, db.getThread(account, trashed));
        assertTrue(db.getThread(account, inbox.get(0)) != -1);
    }

    /** The row of this subject in a folder's list, once its folder flags are applied. */
    private Inbox shownRow(FolderActivity folder, String subject) throws Exception {
        Field inbox = FolderActivity.class.getDeclaredField("inbox");
        inbox.setAccessible(true);
        for (Object row : (List<?>) inbox.get(folder)) {
            if (row != null && subject.equals(((Inbox) row).getSubject())) return (Inbox) row;
        }
        return null;
    }

    @Test
    public void eachSelectionStartsFromItsFirstRow() throws Exception {
        Mailbox box = signIn();
        String lunch = box.threadIds("UNREAD").get(0), draft = box.threadIds("DRAFT").get(0);
        FolderActivity folder = open(tab(R.id.folders), "All emails");
        shows(folder, "Holiday plans");
        idleUntil(() -> shownRow(folder, "Project plan").isStarred() == 1 && shownRow(folder, "Holiday plans").isDraft() == 1);

        // A starred thread selected and let go leaves no star on the next selection: favorite stars.
        visibleRow(list(folder), "Project plan").findViewById(R.id.message).performLongClick();
        shadowOf(folder).clickMenuItem(android.R.id.home);
        visibleRow(list(folder), "Lunch on Friday?").findViewById(R.id.message).performLongClick();
        shadowOf(folder).clickMenuItem(R.id.favorite);
        idleUntil(() -> box.threadLabels(lunch).contains("STARRED"));

        // A draft picked after another thread starts a selection of its own, and delete removes the draft.
        visibleRow(list(folder), "Lunch on Friday?").findViewById(R.id.message).performLongClick();
        visibleRow(list(folder), "Holiday plans").findViewById(R.id.message).performClick();
        assertEquals("1 email(s) selected", folder.getSupportActionBar().getTitle());
        shadowOf(folder).clickMenuItem(R.id.delete);
        idleUntil(() -> box.threadLabels(draft).isEmpty());
        assertFalse(box.threadLabels(lunch).contains("TRASH"));
    }
}
