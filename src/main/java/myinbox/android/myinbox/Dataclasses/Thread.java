/*
 * Maps one mail thread to a row of the Room table "threads", with the key Room generates, the
 * related message and account numbers, and display text such as subject, snippet, senders and
 * times. Room builds rows through the ten-argument constructor. Other code can start from the
 * empty constructor and fill fields through the setters. The getters read the fields back, and
 * getId turns a missing key into 0.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.Nullable;

//Thread entity for Room database
@Entity(tableName = "threads")
public class Thread {

    /**
     * Room generates a key for this boxed field only when it is null, so a new thread leaves it
     * null.
     */
    @PrimaryKey(autoGenerate = true)
    @Nullable
    public Integer _id;

    /**
     * Boxed so the column may hold null; a thread made with the empty constructor starts at 0
     * rather than null.
     */
    @ColumnInfo(name = "first_message_id")
    @Nullable
    public Integer firstMessageId = 0;

    @ColumnInfo(name = "account_id")
    @Nullable
    public Integer accountId = 0;

    /**
     * Text identifier kept apart from the generated integer key _id, so one thread has both.
     */
    @ColumnInfo(name = "thread_id")
    public String threadId;

    @ColumnInfo(name = "subject")
    public String subject;

    @ColumnInfo(name = "snippet")
    public String snippet;

    @ColumnInfo(name = "senders")
    public String senders;

    /**
     * Held as String, so Room stores the text exactly as given, with no date conversion.
     */
    @ColumnInfo(name = "received_at")
    public String receivedAt;

    @ColumnInfo(name = "last_received_at")
    public String lastReceivedAt;

    @ColumnInfo(name = "last_history_id")
    public String lastHistoryId;

    /**
     * Marked ignored so Room skips it and uses the full constructor when reading rows.
     */
    @Ignore
    public Thread() {
    }

    /**
     * Room matches each parameter to a column by name. Passing null for _id leaves the key to be
     * generated on insert, and the int arguments are boxed into the Integer fields.
     */
    public Thread(@Nullable Integer _id, String threadId, int firstMessageId, int accountId, String subject, String snippet, String senders, String receivedAt, String lastReceivedAt, String lastHistoryId) {
        this._id = _id;
        this.threadId = threadId;
        this.firstMessageId = firstMessageId;
        this.accountId = accountId;
        this.subject = subject;
        this.snippet = snippet;
        this.senders = senders;
        this.receivedAt = receivedAt;
        this.lastReceivedAt = lastReceivedAt;
        this.lastHistoryId = lastHistoryId;
    }

    /**
     * Takes an int, so once called the key can no longer be null. An insert then uses this value
     * instead of a generated one.
     */
    public void setId(int _id) {
        this._id = _id;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setFirstMessageId(int firstMessageId) {
        this.firstMessageId = firstMessageId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setSenders(String senders) {
        this.senders = senders;
    }

    public void setReceivedAt(String receivedAt) {
        this.receivedAt = receivedAt;
    }

    public void setLastReceivedAt(String lastReceivedAt) {
        this.lastReceivedAt = lastReceivedAt;
    }

    public void setLastHistoryId(String lastHistoryId) {
        this.lastHistoryId = lastHistoryId;
    }

    /**
     * A thread not stored yet has a null key and gives 0.
     */
    public int getId() {
        return _id == null ? 0 : _id;
    }

    public String getThreadId() {
        return threadId;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getSenders() {
        return senders;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public String getLastReceivedAt() {
        return lastReceivedAt;
    }

    public String getLastHistoryId() {
        return lastHistoryId;
    }
}
