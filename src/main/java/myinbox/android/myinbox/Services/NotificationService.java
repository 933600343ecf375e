/*
 * Receives Firebase Cloud Messaging pushes about new mail for a stored account and stores each
 * unseen message through DatabaseHelper. It then either queues the message for later or updates
 * its thread and alerts the user. onCreate opens the preferences and database helper that
 * onMessageReceived reads, so it must run first, which the service lifecycle provides. Per
 * message, the sender is parsed and snooze rules are matched, then drafts and sent mail are
 * dropped and folder links and contacts are recorded. A snoozed message gets a computed wake time
 * written to the queue; otherwise its thread is created or updated and a notification or a
 * "newmessage" broadcast follows. sendNotification and isAppIsInBackground are static so they can
 * be called without a service instance.
 */
package myinbox.android.myinbox.Services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;

import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.Contact;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {
    /**
     * One group key shared by the summary and every per-message notification, so Android bundles
     * them under the summary.
     */
    private static final String GROUP_KEY = "myinbox.android.myinbox.EMAIL";
    /**
     * Notification id and PendingIntent request code of the summary; per-message ids come from
     * getId and lie between 1 and 10000, so they never equal 0.
     */
    private static final int GROUP_ID = 0;
    /**
     * Created in onCreate and used for every lookup and insert while a push is handled.
     */
    private DatabaseHelper db;
    private SharedPreferences.Editor editor;
    /**
     * Holds the newsletters, unknown and notify flags; each read passes true as the default, so an
     * absent flag counts as on.
     */
    private SharedPreferences shared;

    @Override
    public void onCreate() {
        super.onCreate();

        // Same preferences file that onNewToken writes the token into.
        shared = getSharedPreferences("myinbox", MODE_PRIVATE);
        db = new DatabaseHelper(this);
    }

    @Override
    public void onMessageReceived( RemoteMessage message ) {
        // Each get on the data map returns null for an absent key; the fields read below are not
        // checked individually.
        if( message.getData() != null ) {
            Log.d("My Inbox", "Data: " + message.getData() );

            // Only payloads of type "message" are handled. Any other type, or none, does nothing.
            switch ( String.valueOf(message.getData().get("type")) ) {
                case "message":
                    // Built once per push and reused for every message in it; its tap intent opens
                    // MainActivity.
                    NotificationCompat.Builder notification = createGroup(new Intent( this, MainActivity.class ), "New incoming messages", "The body");

                    try {
                        // Picks the local account and is shown as the subtext of each message
                        // notification.
                        String emailAddress = message.getData().get("email_address");
                        // The "data" entry is a JSON array of messages; a JSONException here or
                        // from any missing field later is caught at the end, which also stops
                        // handling of the remaining messages in the push.
                        JSONArray jsonMessages = new JSONArray(message.getData().get("data"));
                        long accountId = db.getAccountIdFromEmail(emailAddress);

                        // Only a lookup result other than -1 lets the messages be processed; -1
                        // skips the whole payload silently.
                        if ( accountId != -1 ) {
                            for ( int i = 0; i < jsonMessages.length(); i++ ) {
                                JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                                String tmpSender = "";
                                String senderName = "";
                                String senderEmail = "";
                                JSONArray tmpSenders = jsonMessage.getJSONArray("senders");

                                // Get sender name, sender email
                                for( int a = 0; a < tmpSenders.length(); a++ ) {
                                    // Each pass overwrites the previous values, so the name and
                                    // email of the last sender entry are the ones kept.
                                    tmpSender = tmpSenders.getString(a);

                                    if ( tmpSender.contains(" <") ) {
                                        senderName = tmpSender.substring( 0, tmpSender.indexOf(" <") );
                                        senderEmail = tmpSender.substring( tmpSender.indexOf("<")+1, tmpSender.indexOf(">") );
                                    } else if ( tmpSender.contains("<") ) {
                                        senderName = tmpSender.substring( 0, tmpSender.indexOf("<") );
                                        senderEmail = tmpSender.substring( tmpSender.indexOf("<")+1, tmpSender.indexOf(">") );
                                    } else {
                                        senderName = tmpSender;
                                    }
                                }

                                // The provider's "id" is checked against stored messages for the
                                // account, so a message pushed twice is stored and notified only
                                // once.
                                if ( db.getMessageId(accountId, jsonMessage.getString("id")) == -1 ) {
                                    String from = tmpSenders.toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String cc = jsonMessage.getJSONArray("cc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String bcc = jsonMessage.getJSONArray("bcc").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String recipients = jsonMessage.getJSONArray("recipients").toString().replace("[", "").replace("]", "").replace("\"", "").replace("\\", "");
                                    String threadId = jsonMessage.getString("thread_id");
                                    String historyId = jsonMessage.getString("history_id");
                                    String messageId = jsonMessage.getString("message_id");
                                    String subject = jsonMessage.getString("subject");
                                    String snippet = jsonMessage.getString("snippet");
                                    String receivedAt = jsonMessage.getString("received_at");
                                    Snoozer snoozer = null;
                                    JSONArray folders = jsonMessage.getJSONArray("folders");

                                    // Every snoozer of the account is checked, and a later match
                                    // overwrites an earlier one, so the last match in list order
                                    // wins. A snoozer is judged by sender if that is set,
                                    // otherwise by thread id, otherwise by type; only the first
                                    // non-null of these is considered.
                                    for (Snoozer snooze : db.getSnoozers(accountId)) {
                                        if (snooze.getSender() != null) {
                                            // Compared by exact, case-sensitive equality with the
                                            // email parsed from the last sender entry.
                                            if (snooze.getSender().equals(senderEmail))
                                                snoozer = snooze;
                                        } else if (snooze.getThreadId() != null) {
                                            if (snooze.getThreadId().equals(threadId))
                                                snoozer = snooze;
                                        } else if (snooze.getType() != null) {
                                            String type = snooze.getType();
                                            // Type strings other than the two cases below match
                                            // nothing.
                                            switch (type) {
                                                case "Newsletters":
                                                    // Matches when any label of the message is one of
                                                    // the four category folders listed.
                                                    for (int m = 0; m < folders.length(); m++) {
                                                        String folderId = folders.getString(m);

                                                        if (folderId.equals("CATEGORY_PROMOTIONS") || folderId.equals("CATEGORY_UPDATES") || folderId.equals("CATEGORY_FORUMS") || folderId.equals("CATEGORY_SOCIAL"))
                                                            snoozer = snooze;
                                                    }
                                                    break;
                                                case "Unknown contacts":
                                                    // Unknown contacts matches unless a stored contact's
                                                    // email is the sender email.
                                                    snoozer = snooze;

                                                    // A known sender sets snoozer back to null, which
                                                    // also discards a match made by an earlier snoozer
                                                    // in the loop.
                                                    for (Contact contact : db.getContacts(accountId)) {
                                                        if (contact.getEmail().equals(senderEmail))
                                                            snoozer = null;
                                                    }
                                                    break;
                                            }
                                        }

                                    }

                                    // A message carrying a SENT or DRAFT label anywhere is neither
                                    // stored nor notified.
                                    boolean draftOrSent = false;

                                    for (int n = 0; n < folders.length(); n++) {
                                        String folderId = folders.getString(n);
                                        Log.d("My Inbox", "Folder ID: " + folderId);

                                        if (folderId.equals("SENT") || folderId.equals("DRAFT")) {
                                            draftOrSent = true;
                                        }
                                    }

                                    Log.d("My Inbox", "Draft Or Sent: " + draftOrSent);

                                    if (!draftOrSent) {
                                        // Stored before the snooze and notify branches so that
                                        // folder links, the queue entry and a new thread can all
                                        // refer to its local row id.
                                        long dbMessageId = db.addMessage(accountId, jsonMessage.getString("id"), historyId, threadId, messageId, from, cc, bcc, recipients, subject, snippet, null, receivedAt);
                                        // isVisible only decides whether a notification is posted;
                                        // storage, folder links and the queue do not depend on it.
                                        boolean isVisible = true;

                                        for (int n = 0; n < folders.length(); n++) {
                                            String folderId = folders.getString(n);

                                            // Spam hides the notification outright; the category
                                            // folders below hide it only when the newsletters
                                            // preference is off.
                                            if (folderId.equals("SPAM") || folderId.equals("SENT") || folderId.equals("DRAFT"))
                                                isVisible = false;

                                            if (folderId.equals("CATEGORY_PROMOTIONS") || folderId.equals("CATEGORY_UPDATES") || folderId.equals("CATEGORY_FORUMS") || folderId.equals("CATEGORY_SOCIAL")) {
                                                if (!shared.getBoolean("newsletters", true)) {
                                                    isVisible = false;
                                                }
                                            }

                                            // Only labels that already exist as local folders for
                                            // the account are linked; unknown labels are passed
                                            // over without error.
                                            Folder dbFolder = db.getFolder(accountId, folderId);

                                            if (dbFolder != null)
                                                db.addThreadToFolder(threadId, dbMessageId, dbFolder.getId());
                                        }

                                        // With the unknown flag off, the notification is shown
                                        // only when a stored contact's email is the sender
                                        // email. This overrides the folder checks above in both
                                        // directions.
                                        if (!shared.getBoolean("unknown", true)) {
                                            isVisible = false;
                                            List<Contact> contacts = db.getContacts(accountId);

                                            for (Contact contact : contacts) {
                                                if (contact.getEmail().equals(senderEmail))
                                                    isVisible = true;
                                            }
                                        }

                                        // The contact is added only after the visibility check, so
                                        // the first message from a new sender still counts as
                                        // unknown, while later messages from that sender, even in
                                        // the same push, count as known.
                                        if (db.existsContact(accountId, senderEmail) == -1)
                                            db.addContact(accountId, senderName, senderEmail, null);

                                        // A snoozed message is neither threaded nor notified here.
                                        // It is queued only when messageInQueue returns -1, and
                                        // QueueService is started after the queue row is written.
                                        if (snoozer != null) {
                                            if (db.messageInQueue(accountId, dbMessageId) == -1) {
                                                // Starts at the current local time; each till value
                                                // below moves it forward, and an unrecognised till
                                                // leaves it at now.
                                                DateTime queuedFor = DateTime.now();
                                                String till = snoozer.getTill();

                                                switch (till) {
                                                    case "custom":
                                                        if (snoozer.getDatetime() != null) { // Datetime is set
                                                            // A stored datetime takes priority and must match
                                                            // this pattern, which is also the pattern the queue
                                                            // entry is written in below.
                                                            queuedFor = DateTime.parse(snoozer.getDatetime(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                                                        } else {
                                                            // Joda numbers weekdays from Monday = 1 to Sunday =
                                                            // 7, and each case below compares against its own
                                                            // number.
                                                            int currentDay = queuedFor.getDayOfWeek();
                                                            int currentHour = queuedFor.getHourOfDay();
                                                            int currentMinute = queuedFor.getMinuteOfHour();
                                                            String snoozerDay = snoozer.getDay();
                                                            String snoozerTime = snoozer.getTime();
                                                            // time must be text with a colon, e.g. "9:30" gives
                                                            // hour 9 and minutes 30; text without a colon makes
                                                            // indexOf return -1 and substring throw.
                                                            int snoozerHour = Integer.valueOf( snoozerTime.substring(0, snoozerTime.indexOf(":")) );
                                                            int snoozerMinutes = Integer.valueOf( snoozerTime.substring(snoozerTime.indexOf(":")+1) );

                                                            // Each case adds a week when the target weekday is
                                                            // already past this week, or is today and its time
                                                            // has been reached, then moves to that weekday
                                                            // within the resulting week. Example: now Wednesday
                                                            // 10:00, target Monday 09:00: 3 > 1, so a week is
                                                            // added (next Wednesday), then withDayOfWeek(1)
                                                            // gives next Monday. For a target of Friday, 3 < 5,
                                                            // so no week is added and this Friday is used.
                                                            switch ( snoozerDay ) {
                                                                case "Monday":
                                                                    if ( currentDay == 1 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 1 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    // withDayOfWeek stays inside the Monday-to-Sunday
                                                                    // week of the date and can move backwards, which is
                                                                    // why the extra week is added first.
                                                                    queuedFor = queuedFor.withDayOfWeek(1);
                                                                    break;
                                                                case "Tuesday":
                                                                    if ( currentDay == 2 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 2 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    queuedFor = queuedFor.withDayOfWeek(2);
                                                                    break;
                                                                case "Wednesday":
                                                                    if ( currentDay == 3 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 3 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    queuedFor = queuedFor.withDayOfWeek(3);
                                                                    break;
                                                                case "Thursday":
                                                                    if ( currentDay == 4 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 4 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    queuedFor = queuedFor.withDayOfWeek(4);
                                                                    break;
                                                                case "Friday":
                                                                    if ( currentDay == 5 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 5 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    queuedFor = queuedFor.withDayOfWeek(5);
                                                                    break;
                                                                case "Saturday":
                                                                    if ( currentDay == 6 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    } else if ( currentDay > 6 )
                                                                        queuedFor = queuedFor.plusWeeks(1);

                                                                    queuedFor = queuedFor.withDayOfWeek(6);
                                                                    break;
                                                                case "Sunday":
                                                                    // No later-day branch is needed because Sunday is
                                                                    // day 7, the highest value, so no current day can be
                                                                    // past it.
                                                                    if ( currentDay == 7 ) { // Same day
                                                                        if ( currentHour == snoozerHour ) { // Same hour
                                                                            if ( currentMinute >= snoozerMinutes ) // Minute passed, so next week
                                                                                queuedFor = queuedFor.plusWeeks(1);
                                                                        } else if ( currentHour > snoozerHour ) { // Hour passed, so next week
                                                                            queuedFor = queuedFor.plusWeeks(1);
                                                                        }
                                                                    }

                                                                    queuedFor = queuedFor.withDayOfWeek(7);
                                                                    break;
                                                            }

                                                            // Seconds and milliseconds are zeroed so the wake
                                                            // time lands exactly on the configured hour and
                                                            // minute, on the day picked above.
                                                            queuedFor = queuedFor.withTime(snoozerHour, snoozerMinutes, 0, 0);
                                                        }

                                                        break;
                                                    case "afternoon":
                                                        // Example: at 18:20 a day is added, giving tomorrow
                                                        // 17:00; at 16:00 it stays today 17:00. Exactly
                                                        // 17:00 also counts as passed.
                                                        if (queuedFor.getHourOfDay() >= 17) // If hour is after 5pm tomorrow 5pm
                                                            queuedFor = queuedFor.plusDays(1);

                                                        queuedFor = queuedFor.withTime(17, 0, 0, 0);
                                                        break;
                                                    case "tomorrow":
                                                        // Always the next calendar day at 08:00, whatever
                                                        // the current hour.
                                                        queuedFor = queuedFor.plusDays(1).withTime(8, 0, 0, 0);
                                                        break;
                                                    case "next-week":
                                                        // Same weekday one week later at 08:00, not the
                                                        // following Monday.
                                                        queuedFor = queuedFor.plusWeeks(1).withTime(8, 0, 0, 0);
                                                        break;
                                                    case "weekend":
                                                        // On Saturday (6) or Sunday (7) a week is added
                                                        // before moving to Saturday 08:00. From Sunday that
                                                        // gives the Saturday six days later, and from
                                                        // Saturday it gives the next Saturday even before
                                                        // 08:00. Thursday goes to the coming Saturday.
                                                        if (queuedFor.getDayOfWeek() >= 6)
                                                            queuedFor = queuedFor.plusWeeks(1);

                                                        queuedFor = queuedFor.withDayOfWeek(6).withTime(8, 0, 0, 0);
                                                        break;
                                                }

                                                // Written as local wall-clock text in the same
                                                // pattern used for custom datetimes.
                                                String queued = queuedFor.toString("yyyy-MM-dd HH:mm:ss");
                                                Log.d("My Inbox", "QueuedFor: " + queued);

                                                db.addToQueue(accountId, dbMessageId, queued);
                                                // Started after each queued message; QueueRestarter
                                                // starts the same service from a broadcast.
                                                startService(new Intent(this, QueueService.class));
                                            }
                                        } else {
                                            // An existing thread gets the new received time and
                                            // history id; otherwise a thread row is created with
                                            // this message as its first message and receivedAt
                                            // passed for both time arguments.
                                            long dbThreadId = db.getThread(accountId, threadId);

                                            if (dbThreadId != -1) {
                                                db.updateThread(dbThreadId, receivedAt, historyId);
                                            } else {
                                                db.addThread(accountId, threadId, dbMessageId, subject, snippet, from, receivedAt, receivedAt, historyId);
                                            }

                                            // A notification needs all three: the app not in the
                                            // foreground, the notify preference on, and isVisible.
                                            // In every other case a "newmessage" broadcast is sent
                                            // instead, including hidden messages while the app is
                                            // in the background.
                                            if (isAppIsInBackground(this) && shared.getBoolean("notify", true) && isVisible) {
                                                // The extras tell ThreadActivity which account and
                                                // thread to open and that it was reached from a
                                                // notification.
                                                sendNotification(
                                                        this,
                                                        notification,
                                                        new Intent(this, ThreadActivity.class)
                                                                .putExtra("accountId", accountId)
                                                                .putExtra("threadId", threadId)
                                                                .putExtra("fromNotification", true)
                                                                .putExtra("isOpened", false)
                                                                .putExtra("subject", subject),
                                                        emailAddress,
                                                        senderName,
                                                        subject,
                                                        snippet
                                                );
                                            } else {
                                                sendBroadcast(new Intent("newmessage"));
                                            }
                                        }
                                    } else {
                                        Log.d("My Inbox", "Is draft or sent");
                                    }
                                } else {
                                    Log.d("My Inbox", "Message already exist");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Keeps only the latest token under fcmToken; apply writes to disk asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("myinbox", MODE_PRIVATE).edit();
        editor.putString( "fcmToken", token );
        editor.apply();
    }

    private NotificationCompat.Builder createGroup( Intent notificationIntent, String title, String body ) {
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code GROUP_ID keeps its
        // identity but takes the extras of this intent.
        PendingIntent intent = PendingIntent.getActivity( this, GROUP_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // The channel id has to match the one created in sendNotification, which runs before this
        // builder is posted.
        return new NotificationCompat.Builder( this, "myinbox-notification" )
                .setGroup( GROUP_KEY )
                .setGroupSummary( true )
                .setContentTitle( title )
                .setContentText( body )
                .setSmallIcon( R.mipmap.ic_notification )
                .setColor( getResources().getColor( R.color.day_colorPrimary ) )
                .setAutoCancel( true )
                .setContentIntent( intent );
    }

    /**
     * Posts one message notification, after the group summary when one is given. QueueService
     * posts woken mail through it without a summary.
     */
    static void sendNotification( Context context, NotificationCompat.Builder group, Intent notificationIntent, String emailAddress, String senderName, String subject, String message ) {
        // One random number serves as both notification id and PendingIntent request code, so each
        // message normally gets its own notification and its own extras; two messages drawing the
        // same number replace each other's notification.
        int id = getId();
        PendingIntent intent = PendingIntent.getActivity( context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder notification = new NotificationCompat.Builder( context, "myinbox-notification" )
                .setGroup( GROUP_KEY )
                .setSubText(emailAddress)
                .setContentTitle(senderName)
                .setContentText( subject )
                .setSmallIcon( R.mipmap.ic_notification )
                .setColor( context.getResources().getColor( R.color.day_colorPrimary ) )
                .setStyle(
                        new NotificationCompat.InboxStyle()
                                .addLine( subject )
                                .addLine( message )
                )
                .setAutoCancel( true )
                .setContentIntent( intent );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; creating a channel whose id already exists does
        // not change its importance, so repeating this on every call leaves an existing channel's
        // settings as they are.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
                    "myinbox-notification",
                    "My Inbox notification channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationManager.createNotificationChannel( channel );
        }

        // The summary is posted before the child so the group has its summary; with a null group
        // only the message notification is posted.
        if ( group != null ) notificationManager.notify( GROUP_ID, group.build() );
        notificationManager.notify( id, notification.build() );
    }

    /**
     * Reports background unless this package is found in the foreground. From API 21 on, it scans
     * running processes with foreground importance and their package lists. Earlier versions
     * compare the top activity of the most recent task with this package.
     */
    static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

            for ( ActivityManager.RunningAppProcessInfo processInfo : runningProcesses ) {
                if( processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
                    for ( String activeProcess : processInfo.pkgList ) {
                        if ( activeProcess.equals( context.getPackageName() ) ) isInBackground = false;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if ( componentInfo.getPackageName().equals( context.getPackageName() ) ) isInBackground = false;
        }

        return isInBackground;
    }

    /**
     * A new Random on each call; nextInt(10000) + 1 gives 1 to 10000, keeping ids clear of
     * GROUP_ID 0.
     */
    private static int getId() {
        Random r = new Random();

        return r.nextInt(10000) + 1;
    }
}
