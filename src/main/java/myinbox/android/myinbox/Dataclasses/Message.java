/*
 * Holds one email message as a Room row in the messages table, plus fields used only when showing
 * it in a conversation. Persisted columns cover ids, addressing (cc, bcc, recipients, senders),
 * subject, snippet, body and timestamps; the @Ignore fields (picture, name, attachment list, fold,
 * image blocking, draft and schedule state) live in memory only. Room builds instances through the
 * one constructor not marked @Ignore, and the getters for the two Integer keys map null to 0.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.Nullable;

import java.util.ArrayList;

@Entity(tableName = "messages")
public class Message {

    @PrimaryKey
    @Nullable
    public Integer _id;

    @ColumnInfo(name = "account_id")
    @Nullable
    public Integer accountId;

    @ColumnInfo(name = "message_id")
    public String messageId;

    @ColumnInfo(name = "history_id")
    public String historyId;

    @ColumnInfo(name = "thread_id")
    public String threadId;

    @ColumnInfo(name = "rfc_message_id")
    public String rfcMessageId;

    @ColumnInfo(name = "cc")
    public String cc;

    @ColumnInfo(name = "bcc")
    public String bcc;

    @ColumnInfo(name = "recipients")
    public String recipients;

    @ColumnInfo(name = "senders")
    public String senders;

    @ColumnInfo(name = "subject")
    public String subject;

    @ColumnInfo(name = "snippet")
    public String snippet;

    /**
     * The field content maps to the body column and date to received_at, so queries must use the
     * column names, not the field names.
     */
    @ColumnInfo(name ="body")
    public String content;

    @ColumnInfo(name = "concept_id")
    public String conceptId;

    @ColumnInfo(name = "received_at")
    public String date;

    @ColumnInfo(name = "created_at")
    public String createdAt;

    @Ignore
    public String profilePicture, name;

    @Ignore
    public ArrayList<Attachment> attachments;

    /**
     * All four start false; the display constructor sets only foldedOut and blockImages, the rest
     * change only through their setters.
     */
    @Ignore
    public boolean foldedOut, blockImages, draft, scheduled;

    @Ignore
    public String scheduledFor;


    public void setId(int id) {
        this._id = id;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setRfcMessageId(String rfcMessageId) {
        this.rfcMessageId = rfcMessageId;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setSenders(String senders) {
        this.senders = senders;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setFoldedOut(boolean foldedOut) {
        this.foldedOut = foldedOut;
    }

    public void setBlockImages(boolean blockImages) {
        this.blockImages = blockImages;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setScheduledFor(String scheduledFor) {
        this.scheduledFor = scheduledFor;
    }

    /**
     * Display constructor: ids, cc, bcc, senders and conceptId stay null, so getId and
     * getAccountId return 0 for such a message.
     */
    @Ignore
    public Message(String subject, String profilePicture, String name, String snippet, String content, String date, String recipients, ArrayList<Attachment> attachments, boolean foldedOut, boolean blockImages) {
        this.subject = subject;
        this.profilePicture = profilePicture;
        this.name = name;
        this.snippet = snippet;
        this.content = content;
        this.date = date;
        this.recipients = recipients;
        this.attachments = attachments;
        this.foldedOut = foldedOut;
        this.blockImages = blockImages;
    }

    public Message(int id, int accountId, String messageId, String threadId, String rfcMessageId, String cc, String bcc, String recipients, String senders, String subject, String snippet, String content, String conceptId, String date, String createdAt) {
        this._id = id;
        this.accountId = accountId;
        this.messageId = messageId;
        this.threadId = threadId;
        this.rfcMessageId = rfcMessageId;
        this.cc = cc;
        this.bcc = bcc;
        this.recipients = recipients;
        this.senders = senders;
        this.subject = subject;
        this.snippet = snippet;
        this.content = content;
        this.conceptId = conceptId;
        this.date = date;
        this.createdAt = createdAt;
    }

    @Ignore
    public Message() {

    }

    /**
     * A message whose _id was never set reports 0 here instead of failing on unboxing.
     */
    public int getId() {
        return _id == null ? 0 : _id;
    }

    /**
     * Same null-to-0 rule for accountId.
     */
    public int getAccountId() {
        return accountId == null ? 0 : accountId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getHistoryId() {
        return historyId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getRfcMessageId() {
        return rfcMessageId;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSenders() {
        return senders;
    }

    public String getSubject() {
        return subject;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getName() {
        return name;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getRecipients() {
        return recipients;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public boolean isFoldedOut() {
        return foldedOut;
    }

    public boolean isBlockImages() {
        return blockImages;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public String getScheduledFor() {
        return scheduledFor;
    }
}
