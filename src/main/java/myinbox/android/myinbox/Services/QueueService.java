package myinbox.android.myinbox.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import myinbox.android.myinbox.Activities.ThreadActivity;
import myinbox.android.myinbox.Dataclasses.CountDownTimers;
import myinbox.android.myinbox.Dataclasses.Folder;
import myinbox.android.myinbox.Dataclasses.Message;
import myinbox.android.myinbox.Dataclasses.Queue;
import myinbox.android.myinbox.Dataclasses.QueueTimer;
import myinbox.android.myinbox.Dataclasses.Schedule;
import myinbox.android.myinbox.Dataclasses.Snoozer;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;

/**
 * Started service that wakes snoozed messages and sends scheduled drafts at their time. Every
 * start reloads the queue and schedule tables and starts a timer for each row that has none yet,
 * so the frequent startService calls never run two timers for one row. Timers run on the main
 * looper.
 */
public class QueueService extends Service {
    private DatabaseHelper db;
    private SharedPreferences shared;
    private RequestHelper request;
    // Running timers, by queue._id and by provider draft id.
    private final Map<Long, QueueTimer> queueTimers = new HashMap<>();
    private final Map<String, CountDownTimers> scheduleTimers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        shared = getSharedPreferences("myinbox", MODE_PRIVATE);
        db = new DatabaseHelper(this);
        request = new RequestHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (final Queue queue : db.getQueue()) {
            if (!queueTimers.containsKey(queue.getId())) {
                try {
                    QueueTimer timer = new QueueTimer(queue.getSnoozedTill(), new QueueTimer.onCountDownListener() {
                        @Override
                        public void onFinished() {
                            wake(queue);
                        }

                        @Override
                        public void onCanceled() {
                            // The wake time has already passed, so the message wakes at once.
                            wake(queue);
                        }
                    });

                    // Without a countDownTimer the row has already woken inside the constructor.
                    if (timer.countDownTimer != null) {
                        timer.setAccountId(queue.getAccountId());
                        timer.setQueueId(queue.getId());
                        timer.setQueuedFor(queue.getSnoozedTill());
                        queueTimers.put(queue.getId(), timer);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        for (final Schedule schedule : db.getSchedule()) {
            if (!scheduleTimers.containsKey(schedule.getDraftId())) {
                try {
                    CountDownTimers timer = new CountDownTimers(schedule.getAccountId(), schedule.getDraftId(), schedule.getMessageId(),
                            schedule.getThreadId(), schedule.getScheduledFor(), new CountDownTimers.onCountDownListener() {
                        @Override
                        public void onFinished() {
                            send(schedule);
                        }

                        @Override
                        public void onCanceled() {
                            send(schedule);
                        }
                    });

                    if (timer.countDownTimer != null) {
                        scheduleTimers.put(schedule.getDraftId(), timer);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (QueueTimer timer : queueTimers.values()) {
            timer.countDownTimer.cancel();
        }

        for (CountDownTimers timer : scheduleTimers.values()) {
            timer.countDownTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Brings a snoozed message back: its queue row goes, its thread row is made again from the
     * thread's messages that are not queued, and the thread's own snoozer is removed, so later
     * messages in the thread are no longer snoozed.
     */
    private void wake(Queue queue) {
        queueTimers.remove(queue.getId());
        db.removeFromQueue(queue.getId());

        Message message = db.getMessage((int) queue.getMessageId());

        // The message may have been deleted while it was snoozed.
        if (message == null)
            return;

        long accountId = queue.getAccountId();
        String threadId = message.getThreadId();

        // The thread row takes subject, snippet and senders from the earliest message, and the
        // latest time and history id from the newest one. Times are "yyyy-MM-dd HH:mm:ss", so
        // they compare as text; a message without a time is left out.
        Message first = message;
        Message last = message;

        for (Message threadMessage : db.getThreadMessages(threadId, false)) {
            if (threadMessage.getDate() == null)
                continue;

            if (threadMessage.getDate().compareTo(first.getDate()) < 0)
                first = threadMessage;

            if (threadMessage.getDate().compareTo(last.getDate()) > 0)
                last = threadMessage;
        }

        long dbThreadId = db.getThread(accountId, threadId);

        if (dbThreadId != -1) {
            db.updateThread(dbThreadId, last.getDate(), last.getHistoryId());
        } else {
            db.addThread(accountId, threadId, first.getId(), first.getSubject(), first.getSnippet(), first.getSenders(), first.getDate(), last.getDate(), last.getHistoryId());
        }

        Snoozer snoozer = db.getSnoozerByThreadId(accountId, threadId);

        if (snoozer != null)
            db.removeSnoozer(snoozer.getId());

        if (NotificationService.isAppIsInBackground(this) && shared.getBoolean("notify", true)) {
            NotificationService.sendNotification(
                    this,
                    null,
                    new Intent(this, ThreadActivity.class)
                            .putExtra("accountId", accountId)
                            .putExtra("threadId", threadId)
                            .putExtra("fromNotification", true)
                            .putExtra("isOpened", false)
                            .putExtra("subject", message.getSubject()),
                    db.getAccount(accountId).getEmail(),
                    message.getName(),
                    message.getSubject(),
                    message.getSnippet()
            );
        } else {
            sendBroadcast(new Intent("newmessage"));
        }
    }

    /**
     * Sends a scheduled draft. On success it leaves the schedule and drafts tables and its message
     * moves from DRAFT to SENT locally. On failure the row stays, and the next start tries again.
     */
    private void send(final Schedule schedule) {
        scheduleTimers.remove(schedule.getDraftId());

        try {
            request.sendDraft(schedule.getDraftId(), new RequestHelper.RequestListener() {
                @Override
                public void onCompleted(String response) {
                    long accountId = schedule.getAccountId();

                    db.removeFromSchedule(schedule.getDraftId());
                    db.removeDraft(schedule.getDraftId());

                    long dbMessageId = db.getMessageId(accountId, schedule.getMessageId());
                    Folder draft = db.getFolder(accountId, "DRAFT");
                    Folder sent = db.getFolder(accountId, "SENT");

                    if (dbMessageId != -1) {
                        if (draft != null)
                            db.removeMessageFromFolder(dbMessageId, draft.getId());

                        if (sent != null)
                            db.addThreadToFolder(schedule.getThreadId(), dbMessageId, sent.getId());
                    }

                    sendBroadcast(new Intent("newmessage"));
                }

                @Override
                public void onFailed(String response) {
                    Log.d("My Inbox", "Scheduled draft not sent: " + response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
