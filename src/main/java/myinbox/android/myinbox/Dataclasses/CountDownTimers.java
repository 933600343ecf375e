/*
 * Ties an account, draft, message and thread to a scheduled time. The constructor parses
 * scheduledFor and computes the milliseconds remaining. If that time is still ahead, it starts an
 * Android CountDownTimer that calls the listener's onFinished when it runs out. If the time has
 * already passed, it calls onCanceled at once. The setters only change fields and never restart or
 * stop the timer.
 */
package myinbox.android.myinbox.Dataclasses;

import android.os.CountDownTimer;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CountDownTimers {

    public long accountId;
    public String draftId;
    public String messageId;
    public String threadId;
    public String scheduledFor;
    /**
     * Stays null when the schedule has already passed, or when the no-argument constructor was
     * used.
     */
    public CountDownTimer countDownTimer;
    public onCountDownListener listener;

    public CountDownTimers() {
    }

    public CountDownTimers(long accountId, String draftId, String messageId, String threadId, String scheduledFor, onCountDownListener listener) throws ParseException {
        this.accountId = accountId;
        this.draftId = draftId;
        this.messageId = messageId;
        this.threadId = threadId;
        this.scheduledFor = scheduledFor;
        this.listener = listener;

        Log.d("My Inbox", scheduledFor);
        // The text must match this pattern and is read in the device's default time zone.
        // Otherwise parse throws ParseException to the caller, and no timer or listener call
        // happens.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date scheduleDate = simpleDateFormat.parse(scheduledFor);
        Log.d("My Inbox", "Scheduled date: " + scheduleDate.toString());
        long scheduledMillis = scheduleDate.getTime();
        Date currentDate = Calendar.getInstance().getTime();
        Log.d("My Inbox", "Current date: " + currentDate.toString());
        long currentMillis = currentDate.getTime();
        // If the schedule is 90 seconds ahead, countdown is 90000. The timer then finishes after
        // about 90 s; its one-second ticks do nothing.
        long countdown = scheduledMillis - currentMillis;
        Log.d("My Inbox","Countdown: " + String.valueOf(countdown));
        if (countdown > 0) {
            countDownTimer = new CountDownTimer(countdown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The listener field is read when the timer finishes, so a listener replaced
                    // before then is the one called.
                    if (CountDownTimers.this.listener != null) {
                        CountDownTimers.this.listener.onFinished();
                    }
                }
            }.start();
        } else {
            // A zero or negative countdown calls onCanceled synchronously, before the constructor
            // returns.
            if (this.listener != null) {
                this.listener.onCanceled();
            }
        }
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Changing this after construction does not reschedule a timer that is already running.
     */
    public void setScheduledFor(String scheduledFor) {
        this.scheduledFor = scheduledFor;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getScheduledFor() {
        return scheduledFor;
    }

    /**
     * Exactly one of these is called per construction that parses successfully and has a listener:
     * onFinished later, or onCanceled at once.
     */
    public interface onCountDownListener {
        void onFinished();
        void onCanceled();
    }
}
