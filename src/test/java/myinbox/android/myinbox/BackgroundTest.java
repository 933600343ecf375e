/*
 * Drives the app's background paths against the stub mail server: pushes go straight into
 * NotificationService, QueueService is built either from the intent the app started or directly,
 * and the main looper is advanced in virtual minutes so snooze and schedule timers fire without
 * real waiting. Every test first signs in and syncs, then checks the local database (queue, INBOX
 * thread list, folders), the server mailbox, posted notifications and the running count of
 * "newmessage" broadcasts. Wake times are checked by pinning Joda's clock while a push is handled.
 */
package myinbox.android.myinbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mailstub.Mailbox;
import myinbox.android.myinbox.Dataclasses.Inbox;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.Queue;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;
import myinbox.android.myinbox.Services.NotificationService;
import myinbox.android.myinbox.Services.QueueService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J21 push handling, J22 snoozed mail coming back, J23 scheduled send, and the rules under them. */
public class BackgroundTest extends AppTest {
    /**
     * Set by syncedAccount, which every test calls first.
     */
    private DatabaseHelper db;
    private long account;
    private Mailbox box;

    /**
     * wakeTimes pins Joda's clock; if its push threw, the fixed time would leak into later tests
     * without this reset.
     */
    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void syncedAccount() throws Exception {
        box = signIn();
        sync();
        db = new DatabaseHelper(context());
        // The same "selectedId" that sync() used to choose the account it synced.
        account = prefs().getLong("selectedId", 0);
    }

    /** Plays FCM: one data push of type "message" for the signed-in address. */
    private void push(JSONObject... messages) {
        // A fresh service instance for each push, built the way the system would build it.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("type", "message")
                .addData("email_address", "ada@example.test")
                .addData("data", new JSONArray(Arrays.asList(messages)).toString())
                .build());
    }

    private void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context().getPackageName();
        process.pkgList = new String[]{context().getPackageName()};
        // The shadow ActivityManager then reports only the app's own process; these tests expect a
        // notification under IMPORTANCE_CACHED and a broadcast under IMPORTANCE_FOREGROUND.
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    /** Does what the system does with the startService intent the app sent last. */
    private ServiceController<QueueService> runStartedService() {
        // Each call takes one intent off the shadow's queue; with none started this is null and
        // the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(QueueService.class.getName(), started.getComponent().getClassName());
        // The controller is returned so a caller can send more startCommand calls to the same
        // instance.
        return Robolectric.buildService(QueueService.class, started).create().startCommand(0, 1);
    }

    private long queued(JSONObject message) throws Exception {
        // Provider id to local row to queue row; the tests read -1 as not queued.
        return db.messageInQueue(account, db.getMessageId(account, message.getString("id")));
    }

    private boolean listed(String threadId) {
        // A snoozed thread stays out of these rows until it wakes, as the snooze tests assert.
        for (Inbox thread : db.getLastThreads(account, "INBOX")) {
            if (thread.getThreadId().equals(threadId)) return true;
        }
        return false;
    }

    private int broadcasts() {
        // Counts from the start of the test, not the last push, so the asserted totals only grow.
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("newmessage".equals(intent.getAction())) n++;
        }
        return n;
    }

    /** The notifications that open this thread. */
    private List<Notification> notifications(String threadId) {
        List<Notification> found = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // A notification with no content intent names no thread and is skipped.
            Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (opens != null && threadId.equals(opens.getStringExtra("threadId"))) found.add(n);
        }
        return found;
    }

    private static String inMinutes(int minutes) {
        // DateTime.now follows DateTimeUtils, so under a pinned clock this is relative to the
        // pinned time: 10 at 18:20:00 gives 18:30:00 the same day.
        return DateTime.now().plusMinutes(minutes).toString("yyyy-MM-dd HH:mm:ss");
    }

    /** J21: a push is stored, its sender becomes a contact, and it is notified in the background or broadcast. */
    @Test
    public void pushIsStoredAndNotified() throws Exception {
        syncedAccount();
        Robolectric.setupService(NotificationService.class).onNewToken("token-1");
        assertEquals("token-1", prefs().getString("fcmToken", null));

        // A push that carries no type is ignored.
        JSONObject untyped = box.deliver("Zoe Park <zoe@example.test>", "No type", "<p>Hi Ada</p>");
        // Same destination and data as push(), with the "type" entry left out.
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("email_address", "ada@example.test")
                .addData("data", new JSONArray(Arrays.asList(untyped)).toString())
                .build());
        assertEquals(-1, db.getMessageId(account, untyped.getString("id")));

        inBackground(true);
        JSONObject hello = box.deliver("Zoe Park <zoe@example.test>", "Hello there", "<p>Hi Ada</p>");
        push(hello);
        long stored = db.getMessageId(account, hello.getString("id"));
        assertNotEquals(-1, stored);
        // The stored row carries no content yet, only what the push itself supplied.
        assertNull(db.getMessage((int) stored).getContent());
        // A push also adds its sender as a contact.
        assertNotEquals(-1, db.existsContact(account, "zoe@example.test"));
        assertTrue(listed(hello.getString("thread_id")));
        Notification notification = notifications(hello.getString("thread_id")).get(0);
        assertEquals("myinbox-notification", notification.getChannelId());
        // The title is the display name alone, not the whole "Name <address>" string.
        assertEquals("Zoe Park", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, broadcasts());

        // A later notification leaves the earlier one opening its own thread.
        JSONObject next = box.deliver("Bob Stone <bob@example.test>", "Next one", "<p>Hi</p>");
        push(next);
        assertEquals(1, notifications(hello.getString("thread_id")).size());
        assertEquals(1, notifications(next.getString("thread_id")).size());

        // With "unknown" off, a sender who was no contact before this message is not notified.
        prefs().edit().putBoolean("unknown", false).commit();
        JSONObject stranger = box.deliver("Vic Orr <vic@example.test>", "From a stranger", "<p>x</p>");
        JSONObject known = box.deliver("Bob Stone <bob@example.test>", "From a contact", "<p>x</p>");
        // In one push, the stranger yields the test's first broadcast instead of a notification,
        // while the sender of the earlier "Next one" push, a contact since then, is still
        // notified.
        push(stranger, known);
        assertTrue(notifications(stranger.getString("thread_id")).isEmpty());
        assertEquals(1, broadcasts());
        assertEquals(1, notifications(known.getString("thread_id")).size());
        // Nor is one whose address is only a part of a contact's (rin@ of erin@).
        JSONObject partial = box.deliver("Rin Sato <rin@example.test>", "From a near namesake", "<p>x</p>");
        push(partial);
        assertTrue(notifications(partial.getString("thread_id")).isEmpty());

        inBackground(false);
        JSONObject again = box.deliver("Zoe Park <zoe@example.test>", "Hello again", "<p>Hi</p>");
        push(again, again);
        assertTrue(notifications(again.getString("thread_id")).isEmpty());
        // The same message twice in one foreground push notifies nothing; 3 is the running total
        // for the whole test.
        assertEquals(3, broadcasts());
    }

    /** J22: a push a rule snoozes is queued, and comes back into the list once its time has come. */
    @Test
    public void snoozedPushComesBackAfterItsTime() throws Exception {
        syncedAccount();
        inBackground(true);
        // Arguments run type, sender, thread id, till, day, time, datetime, the order wakeTimes
        // also uses.
        db.addSnoozer(account, null, "yan@example.test", null, "custom", null, null, inMinutes(10));
        JSONObject later = box.deliver("Yan Lee <yan@example.test>", "Read me later", "<p>Later</p>");
        push(later);
        String threadId = later.getString("thread_id");
        assertNotEquals(-1, queued(later));
        assertFalse(listed(threadId));

        // Every snooze starts the service again; the row must still wake once.
        runStartedService().startCommand(0, 2);
        // Five virtual minutes is short of the ten-minute wake time, so the thread stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(listed(threadId));

        // Eleven minutes in all passes it; one thread message and one notification show the row
        // woke once though the service was started twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(listed(threadId));
        assertEquals(-1, queued(later));
        assertEquals(1, db.getThreadMessages(threadId, false).size());
        assertEquals(1, notifications(threadId).size());
    }

    /** J22 on boot, C-3: a snoozed thread whose time has passed comes back at once and loses its snoozer. */
    @Test
    public void wokenThreadIsNoLongerSnoozed() throws Exception {
        syncedAccount();
        String threadId = box.threadIds("INBOX").get(0);
        // A minute in the past, so each queue row's wake time has already gone by when the service
        // starts.
        String past = DateTime.now().minusMinutes(1).toString("yyyy-MM-dd HH:mm:ss");
        // What BaseActivity.snoozeThread leaves behind.
        db.addSnoozer(account, null, null, threadId, "custom", null, null, past);
        for (Message message : db.getThreadMessages(threadId, false)) {
            db.addToQueue(account, message.getId(), past);
        }
        db.removeThread(account, threadId);

        // idle lets the boot receiver run; runStartedService then asserts that it started
        // QueueService.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        // No looper time is advanced: past wake times wake their rows during the start itself.
        assertTrue(listed(threadId));
        assertTrue(db.getQueue().isEmpty());
        assertNull(db.getSnoozerByThreadId(account, threadId));

        JSONObject reply = box.deliver("Someone <someone@example.test>", "Re: thread", "<p>More</p>");
        // Only the pushed copy gets the woken thread's id; with that thread's snoozer removed, it
        // must not be queued.
        reply.put("thread_id", threadId);
        push(reply);
        assertEquals(-1, queued(reply));
    }

    /** J23: a scheduled draft is sent when due, on the server and locally. */
    @Test
    public void scheduledDraftIsSentWhenDue() throws Exception {
        syncedAccount();
        // The draft exists on the server first; its draft, message and thread ids tie the local
        // rows below to it.
        JSONObject draft = new JSONObject(new RequestHelper(context()).createDraft(new JSONArray().put("Bob Stone <bob@example.test>"),
                new JSONArray(), new JSONArray(), "Agenda", "<p>See you at ten</p>"));
        String draftId = draft.getString("id"), messageId = draft.getString("message_id"), threadId = draft.getString("thread_id");
        // What ComposeActivity stores when it schedules a draft.
        long row = db.addMessage(account, messageId, null, threadId, null, "Ada Lovelace <ada@example.test>", "", "",
                "Bob Stone <bob@example.test>", "Agenda", "See you at ten", null, inMinutes(0));
        db.addThreadToFolder(threadId, row, db.getFolder(account, "DRAFT").getId());
        db.addDraft(draftId, messageId);
        db.addToSchedule(account, draftId, messageId, threadId, inMinutes(2));
        Robolectric.buildService(QueueService.class).create().startCommand(0, 1);

        // One virtual minute is short of the two-minute schedule; the real sleep lets any early
        // send request reach the server, so a premature send would show as the DRAFT label gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.findMessage(messageId).getJSONArray("folders").toString().contains("DRAFT"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The send completes off the main thread, so the looper is pumped until the schedule row
        // goes, which happens only on success.
        idleUntil(() -> db.getSchedule().isEmpty());
        assertEquals("[\"SENT\"]", box.findMessage(messageId).getJSONArray("folders").toString());
        assertFalse(new RequestHelper(context()).getDrafts().contains(draftId));
        assertNull(db.getDraftId(messageId));
        assertTrue(folderHas("SENT", messageId));
        assertFalse(folderHas("DRAFT", messageId));
        assertEquals(1, broadcasts());
    }

    private boolean folderHas(String label, String messageId) {
        // getFolder must find the label, or this throws.
        for (Message message : db.getFolderMessages(db.getFolder(account, label).getId())) {
            if (message.getMessageId().equals(messageId)) return true;
        }
        return false;
    }

    /** A push is snoozed by a rule for its sender, its thread, or its type; other pushes are not. */
    @Test
    public void rulesMatchBySenderThreadAndType() throws Exception {
        syncedAccount();
        // The first synced INBOX thread is the one the thread rule names.
        String thread = box.threadIds("INBOX").get(0);
        // "tomorrow" keeps every queued row asleep for the rest of the test.
        db.addSnoozer(account, null, "sam@example.test", null, "tomorrow", null, null, null);
        db.addSnoozer(account, null, null, thread, "tomorrow", null, null, null);
        db.addSnoozer(account, "Newsletters", null, null, "tomorrow", null, null, null);

        JSONObject bySender = box.deliver("Sam Hill <sam@example.test>", "From Sam", "<p>x</p>");
        JSONObject byThread = box.deliver("Tia Moss <tia@example.test>", "In a thread", "<p>x</p>");
        byThread.put("thread_id", thread);
        JSONObject newsletter = box.deliver("News <news@list.example>", "Weekly", "<p>x</p>");
        // Only the pushed copies change: one gets the ruled thread id, one a CATEGORY_SOCIAL
        // label, which the "Newsletters" rule is expected to catch.
        newsletter.getJSONArray("folders").put("CATEGORY_SOCIAL");
        JSONObject plain = box.deliver("Uma Fry <uma@example.test>", "Plain", "<p>x</p>");
        push(bySender, byThread, newsletter, plain);
        assertNotEquals(-1, queued(bySender));
        assertNotEquals(-1, queued(byThread));
        assertNotEquals(-1, queued(newsletter));
        assertEquals(-1, queued(plain));
        // An unmatched message is neither queued nor hidden.
        assertTrue(listed(plain.getString("thread_id")));

        db.addSnoozer(account, "Unknown contacts", null, null, "tomorrow", null, null, null);
        JSONObject known = box.deliver("Bob Stone <bob@example.test>", "From a contact", "<p>x</p>");
        JSONObject stranger = box.deliver("Vic Orr <vic@example.test>", "From a stranger", "<p>x</p>");
        push(known, stranger);
        // The first sender must count as a known contact and the second not, so only the second is
        // queued.
        assertEquals(-1, queued(known));
        assertNotEquals(-1, queued(stranger));
    }

    /** The wake time of each "till", and of a custom date or day and time. */
    @Test
    public void wakeTimeFollowsTheRule() throws Exception {
        syncedAccount();
        // A Wednesday, 18:20.
        Map<String, String> expected = new HashMap<>();
        // At Wednesday 18:20, afternoon falls to 17:00 the next day, tomorrow to 08:00, next-week
        // to 08:00 a week on, weekend to the coming Saturday. A custom datetime is kept as is; a
        // custom day and time on today's weekday goes a week on unless the time is after now
        // (19:05 stays today).
        List<String[]> rules = Arrays.asList(
                rule(expected, "afternoon", null, null, null, "2025-05-15 17:00:00"),
                rule(expected, "tomorrow", null, null, null, "2025-05-15 08:00:00"),
                rule(expected, "next-week", null, null, null, "2025-05-21 08:00:00"),
                rule(expected, "weekend", null, null, null, "2025-05-17 08:00:00"),
                rule(expected, "custom", null, null, "2025-06-01 09:15:00", "2025-06-01 09:15:00"),
                rule(expected, "custom", "Monday", "09:30", null, "2025-05-19 09:30:00"),
                rule(expected, "custom", "Tuesday", "10:00", null, "2025-05-20 10:00:00"),
                rule(expected, "custom", "Wednesday", "18:20", null, "2025-05-21 18:20:00"),
                rule(expected, "custom", "Wednesday", "17:50", null, "2025-05-21 17:50:00"),
                rule(expected, "custom", "Wednesday", "19:05", null, "2025-05-14 19:05:00"),
                rule(expected, "custom", "Sunday", "07:00", null, "2025-05-18 07:00:00"));
        assertEquals(expected, wakeTimes(rules, "2025-05-14T18:20:00"));

        // A Saturday, 09:00.
        expected.clear();
        // At Saturday 09:00, afternoon is still today, weekend skips a whole week, and Friday is
        // six days ahead.
        rules = Arrays.asList(
                rule(expected, "afternoon", null, null, null, "2025-05-17 17:00:00"),
                rule(expected, "weekend", null, null, null, "2025-05-24 08:00:00"),
                rule(expected, "custom", "Friday", "08:00", null, "2025-05-23 08:00:00"));
        assertEquals(expected, wakeTimes(rules, "2025-05-17T09:00:00"));
    }

    private int rules;

    /** A sender rule {sender, till, day, time, datetime}, whose expected wake time goes into expected. */
    private String[] rule(Map<String, String> expected, String till, String day, String time, String datetime, String wake) {
        // The counter runs across both batches, so second-batch senders differ from the first
        // batch's, whose snoozers remain and would also match.
        String sender = "rule" + (++rules) + "@rules.example";
        expected.put(sender, wake);
        return new String[]{sender, till, day, time, datetime};
    }

    /** Pushes one message per rule at the given time; returns each sender's queued wake time. */
    private Map<String, String> wakeTimes(List<String[]> rules, String now) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String[] r : rules) {
            db.addSnoozer(account, null, r[0], null, r[1], r[2], r[3], r[4]);
            messages.add(box.deliver("Rules <" + r[0] + ">", "Rule", "<p>x</p>"));
        }
        // Only the push runs under the pinned clock; snoozers and deliveries above use the real
        // one.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse(now).getMillis());
        push(messages.toArray(new JSONObject[0]));
        DateTimeUtils.setCurrentMillisSystem();

        Map<String, String> woken = new HashMap<>();
        for (JSONObject message : messages) {
            long row = db.getMessageId(account, message.getString("id"));
            // getQueue also holds earlier batches' rows; matching on this message's local row
            // picks only its own.
            for (Queue queue : db.getQueue()) {
                if (queue.getMessageId() == row) {
                    String sender = message.getJSONArray("senders").getString(0);
                    // The key is the text between < and >, matching the sender that rule() put
                    // into expected.
                    woken.put(sender.substring(sender.indexOf('<') + 1, sender.indexOf('>')), queue.getSnoozedTill());
                }
            }
        }
        return woken;
    }
}
