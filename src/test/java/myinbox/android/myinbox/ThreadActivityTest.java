/*
 * Exercises ThreadActivity against threads built on the server's mailbox. start() signs in and
 * delivers a first message, add() posts replies or drafts through RequestHelper, and sync() copies
 * them into the local database before a thread is opened. The helpers read rows by adapter
 * position, tap popup menu items by id, take started activities off the shadow queue, and count
 * folder links with raw SQL. The box and db fields must be set, by start() or directly, before
 * add() or links() use them. Assertions compare the rows on screen, the local tables, and the
 * mailbox's labels and messages.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.Viewholders.ThreadHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/** J8 read a thread, J9 quick reply, J10 per-message and thread actions (ThreadActivity). */
public class ThreadActivityTest extends AppTest {
    /**
     * Full display-name addresses used as senders and recipients; the tests compare recipient
     * lists against these exact strings.
     */
    private static final String BOB = "Bob Stone <bob@example.test>",
            CAROL = "Carol Reed <carol@example.test>", DAN = "Dan Ortiz <dan@example.test>";

    /**
     * The signed-in account's mailbox, set in each test. add() uses it to look up saved drafts.
     */
    private Mailbox box;
    private DatabaseHelper db;

    /**
     * Reads the selected local id on each call, so it follows any change a test makes to the
     * selection.
     */
    private long account() {
        return prefs().getLong("selectedId", 0);
    }

    /** Signs in, then delivers a new thread from Bob; returns its first message as the server has it. */
    private JSONObject start(String subject, String html) throws Exception {
        box = signIn();
        db = new DatabaseHelper(context());
        return box.deliver(BOB, subject, html);
    }

    /** Sends (cc Carol), or saves as a draft, a message of ours in the thread of {@code first}, as another device would. */
    private JSONObject add(JSONObject first, boolean draft, String content, String... to) throws Exception {
        RequestHelper request = new RequestHelper(context());
        // References hold only the first message's message_id, and the same id is the in-reply-to
        // value, however many messages the thread already has.
        JSONArray refs = new JSONArray().put(first.getString("message_id"));
        JSONArray toArray = new JSONArray(Arrays.asList(to)), none = new JSONArray();
        String subject = "Re: " + first.getString("subject"), tid = first.getString("thread_id");
        // Drafts go only to the given recipients, while sent replies also carry CAROL as cc.
        JSONObject reply = new JSONObject(draft
                ? request.createDraft(toArray, none, none, subject, content, tid, first.getString("message_id"), refs)
                : request.sendMessage(toArray, new JSONArray().put(CAROL), none, subject, content, tid, first.getString("message_id"), refs));
        // For a draft, the stored message is looked up in the mailbox by its message_id. For a
        // send, the response's "message" object is returned.
        return draft ? box.findMessage(reply.getString("message_id")) : reply.getJSONObject("message");
    }

    /**
     * Opens the thread as a list tap would, with INBOX as the folder; isDraft marks a thread
     * opened from drafts.
     */
    private ThreadActivity open(String threadId, boolean isDraft) throws Exception {
        Intent intent = new Intent(context(), ThreadActivity.class).putExtra("threadId", threadId)
                .putExtra("folderId", "INBOX").putExtra("isDraft", isDraft);
        return open(intent);
    }

    private ThreadActivity open(Intent intent) throws Exception {
        ActivityController<ThreadActivity> controller = Robolectric.buildActivity(ThreadActivity.class, intent);
        // as on a device, the activity is its context's outer context (system services such as PrintManager need it)
        Method setOuterContext = controller.get().getBaseContext().getClass().getDeclaredMethod("setOuterContext", Context.class);
        // The method is not public, so access checks must be lifted before invoke.
        setOuterContext.setAccessible(true);
        setOuterContext.invoke(controller.get().getBaseContext(), controller.get());
        ThreadActivity activity = controller.setup().get();
        // Runs work queued during setup, so rows are bound before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when the row at that position is not currently bound, for example when it is
     * scrolled off screen.
     */
    private ThreadHolder row(ThreadActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.messages);
        return (ThreadHolder) list.findViewHolderForAdapterPosition(position);
    }

    private int rows(ThreadActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.messages)).getAdapter().getItemCount();
    }

    /** Taps the item with this id in the popup menu on screen. */
    private void choose(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup's content view is cast straight to ListView, so a popup with a wrapping
        // layout would fail here.
        ListView menu = (ListView) shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their MenuItem id, not their title, so a change of wording does
            // not break the lookup.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click passes no view and uses the position as the row id, and then idles so
                // the chosen action runs.
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Takes the next started activity and checks its class; when the queue is empty the test fails
     * at getComponent.
     */
    private Intent started(ThreadActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Rows of message_folders linking the thread to the local folder with this label. */
    private int links(String threadId, String label) {
        // message_folders stores local folder row ids, so the label is first resolved to this
        // account's folder. An unknown label gives null, and getId then throws.
        long folder = db.getFolder(account(), label).getId();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM message_folders WHERE thread_id = ? AND folder_id = ?",
                new String[]{threadId, String.valueOf(folder)})) {
            // COUNT(*) always returns exactly one row, and try-with-resources closes the cursor.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Copies a JSON array of strings into a list, so it can be compared in order with
     * assertEquals.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    @Test
    public void openFromInboxRowShowsFetchesAndMarksRead() throws Exception {
        JSONObject first = start("Lunch plans", "<html><body><p>Ask <a href=\"mailto:dan@example.test\">Dan</a> too</p></body></html>");
        String tid = first.getString("thread_id");
        // Stars the thread on the server before the sync, so it arrives starred locally.
        new RequestHelper(context()).moveThread(tid, new JSONArray(), new JSONArray().put("STARRED"));
        sync();
        // a push stores a message without its body
        db.updateMessageBody(db.getMessageId(account(), first.getString("id")), null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView inbox = main.findViewById(R.id.recyclerview);
        idleUntil(() -> inbox.findViewHolderForAdapterPosition(0) != null);
        // Clicks the message view of the row whose subject matches and leaves every other row
        // alone.
        for (int i = 0; i < inbox.getChildCount(); i++) {
            View item = inbox.getChildAt(i);
            if (((TextView) item.findViewById(R.id.subject)).getText().toString().equals("Lunch plans")) {
                item.findViewById(R.id.message).performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(tid, intent.getStringExtra("threadId"));
        assertTrue(intent.getBooleanExtra("isStarred", false));
        // isOpened is expected to be false for this newly delivered message.
        assertFalse(intent.getBooleanExtra("isOpened", true));

        ThreadActivity thread = open(intent);
        // Opening must mark the thread read on the server, remove its local UNREAD link and store
        // the fetched body, and all three must hold before the row is read.
        idleUntil(() -> !box.threadLabels(tid).contains("UNREAD") && links(tid, "UNREAD") == 0
                && db.getThreadMessages(tid, false).get(0).getContent() != null);
        ThreadHolder holder = row(thread, 0);
        assertTrue(shadowOf(holder.webView).getLastLoadData().data.contains("Ask <a href=\"mailto:dan@example.test\">Dan</a> too"));
        // the body fetched in this view is the one forwarded
        holder.more.performClick();
        choose(R.id.forward);
        assertTrue(started(thread, ComposeActivity.class).getStringExtra("forward").contains("Ask <a href=\"mailto:dan@example.test\">Dan</a> too"));

        // A tap on the message folds it, hiding the body and showing the folded view, and a second
        // tap unfolds it.
        holder.message.performClick();
        assertEquals(View.GONE, holder.emailContent.getVisibility());
        assertEquals(View.VISIBLE, holder.foldedIn.getVisibility());
        holder.message.performClick();
        assertEquals(View.VISIBLE, holder.emailContent.getVisibility());

        // A mailto link is handled by the app: the client returns true and starts compose with
        // that address as the only recipient.
        assertTrue(shadowOf(holder.webView).getWebViewClient().shouldOverrideUrlLoading(holder.webView, "mailto:dan@example.test"));
        assertEquals(Arrays.asList("dan@example.test"), started(thread, ComposeActivity.class).getStringArrayListExtra("recipients"));

        // the thread arrived starred, so the star unstars it
        shadowOf(thread).clickMenuItem(R.id.favorite);
        idleUntil(() -> !box.threadLabels(tid).contains("STARRED"));
        assertEquals(0, links(tid, "STARRED"));
    }

    @Test
    public void eachSenderWithoutAPictureGetsItsOwnLetterAvatar() throws Exception {
        box = signIn();
        db = new DatabaseHelper(context());
        // a quoted display name that ends in a space
        JSONObject first = box.deliver("\"Zed \" <zed@example.test>", "Picnic", "<p>Saturday at noon?</p>");
        // The second message is our own reply, so the two rows get their letters and colours from
        // different senders.
        add(first, false, "<p>Count me in</p>", BOB);
        sync();
        ThreadActivity thread = open(first.getString("thread_id"), false);
        assertEquals(2, rows(thread));
        // The quoted name with a trailing space still gives a single letter, and each row gets its
        // own colour resource.
        assertEquals("Z", row(thread, 0).firstChars.getText().toString());
        assertEquals("AL", row(thread, 1).firstChars.getText().toString());
        assertEquals(context().getResources().getColor(R.color.e), colour(row(thread, 0).generated));
        assertEquals(context().getResources().getColor(R.color.a), colour(row(thread, 1).generated));
    }

    @Test
    public void scrolledRowsShowTheirOwnMessageFolded() throws Exception {
        JSONObject first = start("Long thread", "<p>Opening words</p>");
        // Twenty replies make the thread longer than the screen, so scrolling rebinds recycled
        // views with other messages.
        for (int i = 0; i < 20; i++) {
            add(first, false, "<p>Reply " + i + "</p>", BOB);
        }
        sync();
        ThreadActivity thread = open(first.getString("thread_id"), false);
        RecyclerView list = thread.findViewById(R.id.messages);
        assertEquals(View.VISIBLE, row(thread, 0).emailContent.getVisibility());
        // only the first message starts unfolded; the rows that take over its view show folded
        for (int end = 1; end < rows(thread); end++) {
            // Scrolls one row further at each step and idles so layout rebinds the rows before the
            // visible holders are checked.
            list.scrollToPosition(end);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                ThreadHolder holder = (ThreadHolder) list.getChildViewHolder(list.getChildAt(i));
                // Position 0 is skipped because it is the one row that starts unfolded.
                if (holder.getAdapterPosition() > 0) {
                    assertEquals(View.VISIBLE, holder.foldedIn.getVisibility());
                    assertEquals(View.GONE, holder.emailContent.getVisibility());
                    assertEquals(View.GONE, holder.more.getVisibility());
                }
            }
        }
    }

    @Test
    public void quickReplyGoesToEveryoneElseAndJoinsTheThread() throws Exception {
        JSONObject first = start("Offsite", "<p>Shall we meet on Friday?</p>");
        String tid = first.getString("thread_id");
        // Our reply, to BOB and DAN with CAROL in cc, becomes the last message, so it is the
        // message a quick reply answers.
        JSONObject ours = add(first, false, "Dan, can you join?", BOB, DAN);
        sync();
        // Opened for its own account while another one is selected, as a notification does.
        long ada = account();
        // Selects a newly added account, so the thread can only show correct data by using the
        // account passed as accountId.
        prefs().edit().putLong("selectedId", db.addAccount(99, "Zoe Park", "zoe@example.test", "null", "examplemail")).apply();
        ThreadActivity thread = open(new Intent(context(), ThreadActivity.class).putExtra("threadId", tid)
                .putExtra("folderId", "INBOX").putExtra("accountId", ada));
        EditText response = thread.findViewById(R.id.response);

        // Expand carries the typed text into compose. In-reply-to is our last message, references
        // list both earlier messages, recipients are BOB and DAN, and cc stays CAROL.
        response.setText("Friday works");
        thread.findViewById(R.id.expand).performClick();
        Intent expand = started(thread, ComposeActivity.class);
        assertEquals(tid, expand.getStringExtra("threadId"));
        assertEquals(ours.getString("message_id"), expand.getStringExtra("inReplyTo"));
        assertEquals(Arrays.asList(first.getString("message_id"), ours.getString("message_id")), expand.getStringArrayListExtra("references"));
        assertEquals(Arrays.asList(BOB, DAN), expand.getStringArrayListExtra("recipients"));
        assertEquals(Arrays.asList(CAROL), expand.getStringArrayListExtra("ccRecipients"));
        assertEquals("Re: Offsite", expand.getStringExtra("subject"));
        assertEquals("Friday works", expand.getStringExtra("content"));

        // Records where rows are inserted, so the test can show that the sent reply is added once,
        // at position 2, as an insertion.
        List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) thread.findViewById(R.id.messages)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        thread.findViewById(R.id.send).performClick();
        // Sending clears the text box and appends the message the server stored as the third row.
        idleUntil(() -> rows(thread) == 3 && row(thread, 2) != null);
        assertEquals(Arrays.asList(2), inserted);
        assertEquals("", response.getText().toString());
        List<Message> stored = db.getThreadMessages(tid, false);
        assertEquals(3, stored.size());
        // The sent message is found on the server by the message id stored locally, which shows it
        // joined the thread with these recipients and with SENT among its folders.
        JSONObject sent = box.findMessage(stored.get(2).getMessageId());
        assertEquals(tid, sent.getString("thread_id"));
        assertEquals(Arrays.asList(BOB, DAN), strings(sent.getJSONArray("recipients")));
        assertEquals(Arrays.asList(CAROL), strings(sent.getJSONArray("cc")));
        assertTrue(strings(sent.getJSONArray("folders")).contains("SENT"));
        assertTrue(shadowOf(row(thread, 2).webView).getLastLoadData().data.contains("Friday works"));
    }

    @Test
    public void messageMenuPrintsRepliesForwardsAndDeletesADraft() throws Exception {
        JSONObject first = start("Budget", "<html><body><p>The budget is attached.</p></body></html>");
        String tid = first.getString("thread_id");
        JSONObject draft = add(first, true, "<p>Half-written answer</p>", BOB);
        sync();
        // Records the arguments of each print call on a proxy PrintManager binder registered as
        // the "print" service, so printing can be observed.
        List<Object[]> printed = new ArrayList<>();
        ShadowServiceManager.addBinderService("print", IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) {
                        printed.add(args);
                    }
                    return null;
                }));
        // Printing is declared a device feature before the activity is opened.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ThreadActivity thread = open(tid, false);

        // Robolectric's WebView makes no print document: stand in for the one a device's WebView makes
        PrintDocumentAdapter document = new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes a, PrintAttributes b, CancellationSignal c, LayoutResultCallback d, Bundle e) {}

            public void onWrite(PageRange[] a, ParcelFileDescriptor b, CancellationSignal c, WriteResultCallback d) {}
        };
        // Replaces the holder's WebView field rather than the view on screen, so the print action
        // takes its document from this WebView.
        row(thread, 0).webView = new WebView(thread) {
            @Override
            public PrintDocumentAdapter createPrintDocumentAdapter(String name) {
                return document;
            }
        };
        row(thread, 0).more.performClick();
        choose(R.id.print);
        assertEquals(1, printed.size());
        // The first print argument is the job name and the second is the document adapter.
        assertEquals("MyInbox Document", printed.get(0)[0]);
        assertTrue(printed.get(0)[1] != null);

        row(thread, 0).more.performClick();
        // A reply to the first message puts only its id in references, its sender as recipient,
        // and keeps the subject without a prefix.
        choose(R.id.reply);
        Intent reply = started(thread, ComposeActivity.class);
        assertEquals(tid, reply.getStringExtra("threadId"));
        assertEquals(first.getString("message_id"), reply.getStringExtra("inReplyTo"));
        assertEquals(Arrays.asList(first.getString("message_id")), reply.getStringArrayListExtra("references"));
        assertEquals(Arrays.asList(BOB), reply.getStringArrayListExtra("recipients"));
        assertEquals("Budget", reply.getStringExtra("subject"));

        row(thread, 0).more.performClick();
        choose(R.id.forward);
        Intent forward = started(thread, ComposeActivity.class);
        // A forward prefixes the subject and carries the message body in the "forward" extra.
        assertEquals("Fwd: Budget", forward.getStringExtra("subject"));
        assertTrue(forward.getStringExtra("forward").contains("<p>The budget is attached.</p>"));

        // The draft row is unfolded first, because folded rows hide their more button.
        row(thread, 1).message.performClick();
        row(thread, 1).more.performClick();
        choose(R.id.delete);
        // Deleting the draft removes it on the server and from the list, and locally both its
        // draft id and its message row are gone.
        idleUntil(() -> box.findMessage(draft.getString("id")) == null && rows(thread) == 1);
        assertNull(db.getDraftId(draft.getString("id")));
        assertEquals(1, db.getThreadMessages(tid, false).size());
    }

    @Test
    public void editDraftPassesTheDraftsOwnBodyAndId() throws Exception {
        JSONObject first = start("Trip", "<p>Where shall we go?</p>");
        String tid = first.getString("thread_id");
        JSONObject draft = add(first, true, "<p>Maybe the coast</p>", BOB);
        add(first, false, "<p>Sent after the draft was saved</p>", BOB);
        sync();
        ThreadActivity thread = open(tid, false);
        // every row is bound, the draft's before the last one
        assertEquals(3, rows(thread));
        assertTrue(row(thread, 2) != null);

        // The draft is at position 1 and is unfolded first so its edit button can be tapped.
        row(thread, 1).message.performClick();
        row(thread, 1).editDraft.performClick();
        Intent edit = started(thread, ComposeActivity.class);
        // Compose receives the draft's own body and server id, so it edits that draft and keeps
        // the thread, the recipients and the "Re:" subject.
        assertEquals("<p>Maybe the coast</p>", edit.getStringExtra("content"));
        assertEquals(draft.getString("id"), edit.getStringExtra("messageId"));
        assertEquals(tid, edit.getStringExtra("threadId"));
        assertEquals(Arrays.asList(BOB), edit.getStringArrayListExtra("recipients"));
        assertEquals("Re: Trip", edit.getStringExtra("subject"));
    }

    @Test
    public void deletingADraftThreadRemovesTheDraftRowsLocallyAndOnTheServer() throws Exception {
        JSONObject first = start("Invoice", "<p>Invoice 77 is due.</p>");
        String tid = first.getString("thread_id");
        JSONObject draft = add(first, true, "<p>Paid yesterday</p>", BOB);
        sync();
        // Before deletion the thread has exactly one link to the local DRAFT folder.
        assertEquals(1, links(tid, "DRAFT"));
        // a draft thread opened from the drafts folder
        ThreadActivity thread = open(tid, true);

        // Delete from the menu finishes the activity and removes the local draft link and row
        // without any idling. Only the server side is awaited afterwards.
        shadowOf(thread).clickMenuItem(R.id.delete);
        assertTrue(thread.isFinishing());
        assertEquals(0, links(tid, "DRAFT"));
        assertNull(db.getDraftId(draft.getString("id")));
        assertEquals(1, db.getThreadMessages(tid, false).size());
        idleUntil(() -> box.findMessage(draft.getString("id")) == null);
        // Only the draft is removed; the thread's first received message is still on the server.
        assertTrue(box.findMessage(first.getString("id")) != null);
    }
}
