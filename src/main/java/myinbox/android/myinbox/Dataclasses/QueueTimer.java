/*
 * Waits until a given date-time, then notifies a listener. A future time starts an Android
 * CountDownTimer that calls onFinished when it runs out; a past time calls onCanceled before the
 * constructor returns. The account, queue id and queuedFor fields are set separately.
 */
package myinbox.android.myinbox.Dataclasses;

import android.os.CountDownTimer;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class QueueTimer {

    public long accountId, queueId;
    public String queuedFor;

    public onCountDownListener listener;

    public CountDownTimer countDownTimer;

    public interface onCountDownListener {
        void onFinished();
        void onCanceled();
    }

    public QueueTimer() {

    }

    /**
     * Parses queued as yyyy-MM-dd HH:mm:ss in the default time zone and subtracts the current
     * time: a time 90 seconds ahead gives diff about 90000 ms, and a diff of 0 or less counts as
     * past. A non-matching string throws ParseException.
     */
    public QueueTimer(String queued, onCountDownListener listener) throws ParseException {
        this.listener = listener;
        long diff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(queued).getTime() - Calendar.getInstance().getTime().getTime();

        Log.d("My Inbox", "Queue diff: " + String.valueOf(diff));
        if(diff > 0) {
            // The one-second tick does nothing. onFinish reads the listener field, so reassigning
            // that field later changes who is told.
            countDownTimer = new CountDownTimer(diff, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if(QueueTimer.this.listener != null) {
                        QueueTimer.this.listener.onFinished();
                    }
                }
            }.start();
        } else {
            // countDownTimer stays null on this path.
            if(listener != null) {
                listener.onCanceled();
            }
        }
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setQueueId(long queueId) {
        this.queueId = queueId;
    }

    public void setQueuedFor(String queuedFor) {
        this.queuedFor = queuedFor;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getQueueId() {
        return queueId;
    }

    public String getQueuedFor() {
        return queuedFor;
    }
}
