/*
 * Drives ComposeActivity under Robolectric, started with the Intent extras its callers pass, and
 * checks each outcome both in the local DatabaseHelper and in the stub server's Mailbox. Before
 * each test, syncedAccount signs in, syncs and reads the selected account id, so every test starts
 * from the same synced data. Helpers type into fields, lay out recycler lists so their view
 * holders exist, answer the attach picker, and pick a menu item and wait for the hand-over to
 * MainActivity. The tests cover sending, replying, forwarding, saving and editing drafts,
 * attachments, scheduling, prefilled requests and refused sends. A RequestHelper subclass records
 * the arguments that reach sendMessage.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailstub.Mailbox;
import myinbox.android.myinbox.Activities.ComposeActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.Schedule;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.Services.QueueService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11: the composer, started as its callers start it, against the stub server. */
public class ComposeActivityTest extends AppTest {
    /**
     * The server-side mailbox returned by signIn; tests look up messages in it by server message
     * id to see what the composer actually sent or saved.
     */
    private Mailbox box;
    private DatabaseHelper db;
    /**
     * Read from the "selectedId" preference after sync, with 0 when the preference is missing;
     * every local message query in these tests is scoped to this account.
     */
    private long accountId;

    /**
     * Runs before each test, so the inbox messages the tests look up by subject are already stored
     * locally; the account id is read only after sync.
     */
    @Before
    public void syncedAccount() throws Exception {
        box = signIn();
        sync();
        db = new DatabaseHelper(context());
        accountId = prefs().getLong("selectedId", 0);
    }

    /**
     * setup() runs the create, start and resume steps, so the returned activity already has its
     * views inflated and any extras applied.
     */
    private ComposeActivity compose(Intent intent) {
        return Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
    }

    private Intent intent() {
        return new Intent(context(), ComposeActivity.class);
    }

    /**
     * Sets the text directly without key events; for the recipient fields this leaves a typed,
     * uncommitted address, which the composer still has to pick up at send time.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper first lets pending adapter changes run; the explicit measure and
     * layout at 1000 by 1000 then create the child views. Without that layout,
     * findViewHolderForAdapterPosition returns null for every position.
     */
    private RecyclerView list(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /**
     * A recipient chip's itemView is itself the TextView, so its text is the address; position 0
     * is the first chip added.
     */
    private String chip(Activity activity, int listId, int position) {
        return ((TextView) list(activity, listId).findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /** Picks a menu item and waits for the screen to hand over; returns the MainActivity intent. */
    private Intent finish(ComposeActivity compose, int item) throws Exception {
        shadowOf(compose).clickMenuItem(item);
        // The click does not finish the activity by itself, so the looper is idled until
        // isFinishing turns true before the started intent is read.
        idleUntil(compose::isFinishing);
        Intent next = shadowOf(compose).getNextStartedActivity();
        // Every finishing path tested here hands over to MainActivity; the caller reads the
        // boolean extras such as "sent" or "draft" from the returned intent to tell which path
        // ran.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The message stored locally with this subject. */
    private Message stored(String subject) {
        // Linear scan over the account's stored messages; returns the first with an equal subject,
        // or null, so subjects in these tests are kept unique.
        for (Message message : db.getMessages(accountId)) {
            if (subject.equals(message.getSubject())) return message;
        }
        return null;
    }

    private JSONObject onServer(Message message) {
        // Returns null once the server no longer holds the message, which the edited-draft test
        // relies on.
        return box.findMessage(message.getMessageId());
    }

    private static String text(JSONObject message) throws Exception {
        // The server keeps the body as URL-safe Base64, decoded here as UTF-8 text.
        return new String(Base64.decode(message.getString("body"), Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    private Message inboxMessage(String subject) {
        Message message = stored(subject);
        // Fails with the subject as the message, so a missing synced message names itself.
        assertNotNull(subject, message);
        return message;
    }

    /**
     * Depth-first search of the view tree for any TextView whose whole text equals the given
     * string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void pick(ComposeActivity compose, Uri uri) {
        // The attach item launches ACTION_GET_CONTENT for a result; the test answers it with
        // RESULT_OK and the URI as data, as a file picker would.
        shadowOf(compose).clickMenuItem(R.id.attach);
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private Uri contentFile(String name, String text) {
        // The shadow content resolver serves the given text for this content URI, so the composer
        // reads a file by that name without any real provider.
        Uri uri = Uri.parse("content://files.example/picked/" + name);
        shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** The colour of the letter avatar in the suggestion row that shows this address. */
    private int suggestionColour(AutoCompleteTextView field, String email) throws Exception {
        // AutoCompleteTextView keeps its dropdown in the private mPopup field; reflection reaches
        // the ListPopupWindow so the inflated rows can be searched.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView rows = ((ListPopupWindow) popup.get(field)).getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), email)) {
                // The avatar view with id generated is the letter circle whose background colour
                // the AppTest helper reads.
                return colour(rows.getChildAt(i).findViewById(R.id.generated));
            }
        }
        // Reached only when no inflated row shows the address, for example if the dropdown was not
        // shown or idled first.
        throw new AssertionError("no suggestion shows " + email);
    }

    @Test
    public void newMessageToAPickedContactIsSentAndStored() throws Exception {
        // a sender a push added as a contact, with no picture
        db.addContact(accountId, "Zed Park", "zed@example.test", null);
        // Addresses come from synced mail and stored contacts; suggestions are filtered as text is
        // entered.
        ComposeActivity compose = compose(intent());
        AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.to);
        // every suggestion's letters on the colour of its own first letter
        to.setText("ra");
        // Filtering runs off the main thread, so the test waits for the expected count: "ra"
        // matches both frank and grace.
        idleUntil(() -> to.getAdapter().getCount() == 2);
        to.showDropDown();
        // Idling after showDropDown inflates the rows that suggestionColour searches.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context().getResources().getColor(R.color.a), suggestionColour(to, "frank@example.test"));
        assertEquals(context().getResources().getColor(R.color.b), suggestionColour(to, "grace@example.test"));
        to.setText("zed");
        idleUntil(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context().getResources().getColor(R.color.e), suggestionColour(to, "zed@example.test"));
        to.setText("carol");
        idleUntil(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the single row and completing turns the suggestion into a chip; the next
        // address is entered as text and committed with the IME next action, and the chips keep
        // that order.
        to.setListSelection(0);
        to.performCompletion();
        to.setText("dan@example.test");
        to.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("carol@example.test", chip(compose, R.id.toList, 0));
        assertEquals("dan@example.test", chip(compose, R.id.toList, 1));
        type(compose, R.id.subject, "Dinner plans");
        type(compose, R.id.content, "See you at eight");

        // Sending hands over to MainActivity with "sent" set, and MainActivity built from that
        // intent shows the confirmation text.
        Intent main = finish(compose, R.id.send);
        assertTrue(main.getBooleanExtra("sent", false));
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(inbox.getWindow().getDecorView(), "Message has been sent"));

        Message message = stored("Dinner plans");
        assertNotNull(message);
        // getThread returns -1 when the thread is missing, so this checks that the sent message's
        // thread was stored locally.
        assertTrue(db.getThread(accountId, message.getThreadId()) != -1);
        JSONObject sent = onServer(message);
        // The server files the message only under SENT, with recipients in chip order.
        assertEquals("[\"SENT\"]", sent.getJSONArray("folders").toString());
        assertEquals("[\"carol@example.test\",\"dan@example.test\"]", sent.getJSONArray("recipients").toString());
        assertTrue(text(sent).contains("See you at eight"));
    }

    @Test
    public void replyFromTheThreadScreenJoinsTheThread() throws Exception {
        Message report = inboxMessage("Quarterly report");
        // Opened as the inbox opens a thread: by threadId plus the subject for the title.
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, new Intent(context(), ThreadActivity.class)
                .putExtra("threadId", report.getThreadId()).putExtra("subject", "Quarterly report")).setup().get();
        type(thread, R.id.response, "Thanks, ");
        // The expand button moves the reply into the full composer; the started intent is fed
        // straight into a new ComposeActivity, which puts one address in the to chips and another
        // in the cc chips.
        thread.findViewById(R.id.expand).performClick();
        ComposeActivity compose = compose(shadowOf(thread).getNextStartedActivity());
        assertEquals("dan@example.test", chip(compose, R.id.toList, 0));
        assertEquals("carol@example.test", chip(compose, R.id.ccList, 0));
        type(compose, R.id.content, "Thanks, I will read it today");

        assertTrue(finish(compose, R.id.send).getBooleanExtra("sent", false));
        // The reply is expected second in the thread's local message list, after the report; its
        // server copy must carry the same thread id and a SENT folder.
        JSONObject reply = box.findMessage(db.getThreadMessages(report.getThreadId(), false).get(1).getMessageId());
        assertEquals(report.getThreadId(), reply.getString("thread_id"));
        assertTrue(reply.getJSONArray("folders").toString().contains("SENT"));
        assertTrue(box.threadIds("SENT").contains(report.getThreadId()));
    }

    @Test
    public void forwardQuotesTheForwardedHtmlBelowTheTypedText() throws Exception {
        String html = "<html><body><p>Here is the plan for the next quarter.</p></body></html>";
        // The forward extra carries HTML, and the composer shows the forward view only when that
        // extra is present.
        ComposeActivity compose = compose(intent().putExtra("subject", "Fwd: Project plan").putExtra("forward", html));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.forward).getVisibility());
        type(compose, R.id.to, "bob@example.test");
        type(compose, R.id.content, "FYI: a < b\nsee below");

        finish(compose, R.id.send);
        // Typed text is HTML-escaped and its newlines become br tags, then two br tags separate it
        // from the forwarded HTML, which is appended unchanged: "a < b\nsee below" becomes "a &lt;
        // b<br>see below<br><br>" followed by the HTML.
        assertEquals("FYI: a &lt; b<br>see below<br><br>" + html, text(onServer(stored("Fwd: Project plan"))));
    }

    @Test
    public void savedDraftIsStoredOnTheServerAndLocally() throws Exception {
        ComposeActivity compose = compose(intent());
        type(compose, R.id.to, "grace@example.test");
        type(compose, R.id.subject, "Unfinished thoughts");
        type(compose, R.id.content, "More later");
        // The picked file is named "notes", with no extension.
        pick(compose, contentFile("notes", "plain words"));

        // Saving hands over with the "draft" extra instead of "sent".
        assertTrue(finish(compose, R.id.save).getBooleanExtra("draft", false));
        Message draft = stored("Unfinished thoughts");
        // A saved draft has a draft id stored locally, is the first message of its local thread
        // and is flagged as a draft there, and sits only in the server's DRAFT folder.
        assertNotNull(db.getDraftId(draft.getMessageId()));
        assertTrue(db.getThreadMessages(draft.getThreadId(), false).get(0).isDraft());
        assertEquals("[\"DRAFT\"]", onServer(draft).getJSONArray("folders").toString());
        assertTrue(box.threadIds("DRAFT").contains(draft.getThreadId()));

        // Opened again for editing, it lists its attachment, though that file's name has no extension.
        ComposeActivity edit = compose(intent().putExtra("threadId", draft.getThreadId()).putExtra("messageId", draft.getMessageId())
                .putExtra("subject", draft.getSubject()).putExtra("content", "More later"));
        assertEquals("notes", ((TextView) list(edit, R.id.attachments).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void editedDraftIsModifiedThenSentAndGone() throws Exception {
        // The synced draft, opened as the thread screen's edit button opens it.
        JSONObject draft = null;
        // Takes the first drafts row whose message the server still holds; the loop stops as soon
        // as one is found.
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT message_id FROM drafts", null)) {
            while (c.moveToNext() && draft == null) draft = box.findMessage(c.getString(0));
        }
        // Only the draft's first recipient is passed, as the thread screen's edit button passes
        // it.
        ArrayList<String> recipients = new ArrayList<>(Arrays.asList(draft.getJSONArray("recipients").getString(0)));
        ComposeActivity compose = compose(intent().putExtra("recipients", recipients)
                .putExtra("threadId", draft.getString("thread_id")).putExtra("messageId", draft.getString("id"))
                .putExtra("subject", draft.getString("subject")).putExtra("content", text(draft)));
        EditText content = (EditText) compose.findViewById(R.id.content);
        // The draft body is HTML, and the editor must show it with no markup tags.
        assertFalse(content.getText().toString().contains("<"));
        content.append(" - edited");

        finish(compose, R.id.send);
        // Sending an edited draft deletes the draft message on the server and its local draft id,
        // and clears DRAFT from the thread's labels.
        assertNull(box.findMessage(draft.getString("id")));
        assertNull(db.getDraftId(draft.getString("id")));
        assertFalse(box.threadLabels(draft.getString("thread_id")).contains("DRAFT"));
        // The thread's first local message is now the sent one, not a draft, and its server body
        // holds the appended edit.
        Message sent = db.getThreadMessages(draft.getString("thread_id"), false).get(0);
        assertFalse(sent.isDraft());
        assertEquals("[\"SENT\"]", onServer(sent).getJSONArray("folders").toString());
        assertTrue(text(onServer(sent)).contains("edited"));
    }

    @Test
    public void pickedFilesAreListedRemovableAndCarried() throws Exception {
        ComposeActivity compose = compose(intent());
        type(compose, R.id.to, "frank@example.test");
        type(compose, R.id.subject, "Signed contract");
        // One file is picked as a file URI from the cache directory, the other as a content URI.
        File onDisk = new File(context().getCacheDir(), "draft.txt");
        try (FileOutputStream out = new FileOutputStream(onDisk)) {
            out.write("not this one".getBytes(StandardCharsets.UTF_8));
        }
        pick(compose, Uri.fromFile(onDisk));
        pick(compose, contentFile("contract.pdf", "%PDF-1.4 signed"));

        RecyclerView attachments = list(compose, R.id.attachments);
        assertEquals(2, attachments.getAdapter().getItemCount());
        // Files are listed in the order they were picked, so the file URI is at position 0.
        assertEquals("draft.txt", ((TextView) attachments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filename)).getText().toString());
        File copy = new File(context().getFilesDir(), "attachments/contract.pdf");
        // A content URI is copied into files/attachments under its own name; 15 is the UTF-8 byte
        // length of "%PDF-1.4 signed".
        assertEquals(15, copy.length());
        // Removing position 0 drops draft.txt, so only the PDF is sent, with size 15, and one
        // attachment row is stored locally.
        attachments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove).performClick();
        assertEquals(1, attachments.getAdapter().getItemCount());

        finish(compose, R.id.send);
        JSONArray carried = onServer(stored("Signed contract")).getJSONArray("attachments");
        assertEquals(1, carried.length());
        assertEquals("contract.pdf", carried.getJSONObject(0).getString("filename"));
        assertEquals(15, carried.getJSONObject(0).getInt("size"));
        assertEquals(1, db.getMessageAttachments(stored("Signed contract").getId()).size());
    }

    @Test
    public void scheduledSendSavesTheDraftAndQueuesIt() throws Exception {
        ComposeActivity compose = compose(intent());
        type(compose, R.id.to, "erin@example.test");
        type(compose, R.id.subject, "Happy new year");

        // Scheduling opens a date dialog, whose confirm opens a time dialog; idling between them
        // lets the second dialog appear.
        shadowOf(compose).clickMenuItem(R.id.schedule);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January; with 9:05 the stored time is
        // "2031-01-02 09:05:00".
        date.updateDate(2031, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(compose::isFinishing);

        // The hand-over carries "scheduled", and QueueService is started to send the queued
        // message later.
        assertTrue(shadowOf(compose).getNextStartedActivity().getBooleanExtra("scheduled", false));
        assertEquals(QueueService.class.getName(), shadowOf(compose).getNextStartedService().getComponent().getClassName());
        Message draft = stored("Happy new year");
        // Exactly one schedule row links the saved draft's message id and draft id, and the server
        // still files the message as a draft.
        List<Schedule> schedule = db.getSchedule();
        assertEquals(1, schedule.size());
        assertEquals("2031-01-02 09:05:00", schedule.get(0).getScheduledFor());
        assertEquals(draft.getMessageId(), schedule.get(0).getMessageId());
        assertEquals(db.getDraftId(draft.getMessageId()), schedule.get(0).getDraftId());
        assertEquals("[\"DRAFT\"]", onServer(draft).getJSONArray("folders").toString());
    }

    @Test
    public void accountRemovalRequestOpensPrefilled() {
        ArrayList<String> support = new ArrayList<>(Arrays.asList("support@mail.example"));
        // The recipients, subject and content extras prefill the to chips and both text fields
        // unchanged, newline included.
        ComposeActivity compose = compose(intent().putExtra("recipients", support)
                .putExtra("subject", "Account removal request").putExtra("content", "Please remove my account.\nThanks."));
        assertEquals("support@mail.example", chip(compose, R.id.toList, 0));
        assertEquals("Account removal request", ((EditText) compose.findViewById(R.id.subject)).getText().toString());
        assertEquals("Please remove my account.\nThanks.", ((EditText) compose.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void refusedSendsShowTheErrorStayAndCanBeRetried() throws Exception {
        ComposeActivity compose = compose(intent());
        type(compose, R.id.subject, "Nobody to send to");
        // With no recipients the send is refused: the error toast is shown and the activity stays
        // open.
        shadowOf(compose).clickMenuItem(R.id.send);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("An error occurred, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        // Through the draft: created and carrying the file, then refused at the send.
        pick(compose, contentFile("list.txt", "milk"));
        ShadowToast.reset();
        shadowOf(compose).clickMenuItem(R.id.send);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertFalse(compose.isFinishing());

        // Once a recipient is given, the same composer sends; the attachment from the refused
        // attempt is carried, and the thread loses its DRAFT label.
        type(compose, R.id.to, "bob@example.test");
        finish(compose, R.id.send);
        Message sent = stored("Nobody to send to");
        assertEquals("[\"SENT\"]", onServer(sent).getJSONArray("folders").toString());
        assertEquals(1, onServer(sent).getJSONArray("attachments").length());
        assertFalse(box.threadLabels(sent.getThreadId()).contains("DRAFT"));
    }

    /** Records what the reply form of send is given, then sends it. */
    static class Recorder extends RequestHelper {
        /**
         * Each field holds the argument of the latest sendMessage call, null until one is made.
         */
        JSONArray to, cc, bcc, references;
        String threadId, inReplyTo;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public String sendMessage(JSONArray to, JSONArray cc, JSONArray bcc, String subject, String content, String threadId, String inReplyTo, JSONArray references) throws Exception {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.threadId = threadId;
            this.inReplyTo = inReplyTo;
            this.references = references;
            // Delegates to the real request so the stub server still receives the message and the
            // composer finishes as usual.
            return super.sendMessage(to, cc, bcc, subject, content, threadId, inReplyTo, references);
        }
    }

    @Test
    public void recipientsAndReferencesBecomeTheRequest() throws Exception {
        // The references list holds every thread message's RFC id in local thread order, and the
        // last one is passed as inReplyTo.
        Message plan = inboxMessage("Project plan");
        List<Message> thread = db.getThreadMessages(plan.getThreadId(), false);
        ArrayList<String> references = new ArrayList<>();
        for (Message m : thread) references.add(m.getRfcMessageId());
        ComposeActivity compose = compose(intent().putExtra("threadId", plan.getThreadId())
                .putExtra("inReplyTo", references.get(references.size() - 1)).putExtra("references", references)
                .putExtra("recipients", new ArrayList<>(Arrays.asList("Carol Reed <carol@example.test>", "old@example.test")))
                .putExtra("ccRecipients", new ArrayList<>(Arrays.asList("dan@example.test")))
                .putExtra("subject", "Project plan"));
        Recorder recorder = new Recorder(compose);
        // Replacing the activity's request after setup and before send routes the send through the
        // recorder.
        compose.request = recorder;
        // A tapped chip goes; a typed address counts with or without the IME action.
        list(compose, R.id.toList).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The surrounding spaces are trimmed, and the typed to address is picked up without an IME
        // action.
        type(compose, R.id.to, " erin@example.test ");
        type(compose, R.id.bcc, "frank@example.test");
        ((AutoCompleteTextView) compose.findViewById(R.id.bcc)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        type(compose, R.id.content, "Agreed");

        finish(compose, R.id.send);
        assertEquals("[\"Carol Reed <carol@example.test>\",\"erin@example.test\"]", recorder.to.toString());
        assertEquals("[\"dan@example.test\"]", recorder.cc.toString());
        assertEquals("[\"frank@example.test\"]", recorder.bcc.toString());
        assertEquals(plan.getThreadId(), recorder.threadId);
        assertEquals(references.get(references.size() - 1), recorder.inReplyTo);
        assertEquals(new JSONArray(references).toString(), recorder.references.toString());
        // The reply adds exactly one message to the local thread.
        assertEquals(thread.size() + 1, db.getThreadMessages(plan.getThreadId(), false).size());
    }
}
