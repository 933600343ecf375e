/*
 * Plain holder, not a Room entity, for a queued item: its own id, the account and message it
 * refers to as long ids, and snoozedTill, a time kept as text. With no constructor declared, the
 * ids start at 0 and snoozedTill at null.
 */
package myinbox.android.myinbox.Dataclasses;

public class Queue {

    public long id;
    public long accountId;
    public long messageId;

    public String snoozedTill;

    public void setId(long id) {
        this.id = id;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setSnoozedTill(String snoozedTill) {
        this.snoozedTill = snoozedTill;
    }

    public long getId() {
        return id;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getSnoozedTill() {
        return snoozedTill;
    }
}
