/*
 * Plain holder for a scheduled send: the account as a long id, the draft, message and thread ids
 * as text, and scheduledFor as a time kept as text. No constructor is declared, so accountId
 * starts at 0 and the strings at null.
 */
package myinbox.android.myinbox.Dataclasses;

public class Schedule {

    public long accountId;
    public String draftId, messageId, threadId, scheduledFor;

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
}
