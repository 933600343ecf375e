/*
 * Holds one conversation thread as a Room row in the threads table, plus display-only state for
 * rows of a mail list. Persisted columns carry the thread's ids, subject, snippet, senders,
 * timestamps and the integer opened, starred, archived and draft flags. The @Ignore fields
 * (picture, name, selection, image blocking, date text, ad rating and call to action, loading
 * marker) never reach the database. Besides real threads, the @Ignore constructors build date
 * header, unsubscribe, ad and loading rows that share the same list, and DIFF_CALLBACK lets a
 * DiffUtil-based list match old and new rows and decide which to redraw.
 */
package myinbox.android.myinbox.Dataclasses;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.Relation;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import java.util.List;

@Entity(tableName = "threads")
public class Inbox {

    /**
     * Room treats the default 0 of an autoGenerate key as unset, so an inserted thread gets the
     * next generated id, while rows built only for display keep 0.
     */
    @PrimaryKey(autoGenerate = true)
    @Nullable
    public Integer _id = 0;

    @ColumnInfo(name = "thread_id")
    public String threadId;

    /**
     * The attachments relation below matches this value against attachments.message_id, so a
     * thread lists the attachments of its first message only.
     */
    @ColumnInfo(name = "first_message_id")
    @Nullable
    public Integer firstMessageId = 0;

    @ColumnInfo(name = "account_id")
    @Nullable
    public Integer accountId = 0;

    @ColumnInfo(name = "subject")
    public String subject;

    @ColumnInfo(name = "snippet")
    public String snippet;

    @ColumnInfo(name = "senders")
    public String senders;

    @ColumnInfo(name = "received_at")
    public String receivedAt;

    @ColumnInfo(name = "last_received_at")
    public String lastReceivedAt;

    @ColumnInfo(name = "last_history_id")
    public String lastHistoryId;

    /**
     * These four columns take their field names as column names and hold flags as integers; opened
     * starts at 1, so a row built without an explicit value counts as read.
     */
    public Integer opened = 1;
    public Integer starred = 0;
    public Integer archived = 0;
    public Integer draft = 0;

    @Ignore
    public String profilePicture, name, dateText, cta;

    @Ignore
    public boolean selected, blockImages, isDate = false, isUnsubscribe = false, isAd = false, isLoading = false;

    @Ignore
    public float rating;

    /**
     * Neither list is a column of threads: each is filled by key from the attachments or
     * message_folders table, and stays null on rows built by the constructors here unless
     * assigned.
     */
    @Relation(parentColumn = "first_message_id", entityColumn = "message_id")
    public List<MessageAttachment> attachments;

    @Relation(parentColumn = "thread_id", entityColumn = "thread_id")
    public List<MessageFolders> folders;

    public void setId(int id) {
        this._id = id;
    }

    public void setFirstMessageId(@Nullable Integer firstMessageId) {
        this.firstMessageId = firstMessageId;
    }

    public void setLastHistoryId(String lastHistoryId) {
        this.lastHistoryId = lastHistoryId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setSenders(String senders) {
        this.senders = senders;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setReceivedAt(String receivedAt) {
        this.receivedAt = receivedAt;
    }

    public void setLastReceivedAt(String lastReceivedAt) {
        this.lastReceivedAt = lastReceivedAt;
    }

    public void setAttachments(List<MessageAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setOpened(int opened) {
        this.opened = opened;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setBlockImages(boolean blockImages) {
        this.blockImages = blockImages;
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setDraft(int draft) {
        this.draft = draft;
    }

    public void setDate(boolean date) {
        isDate = date;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setUnsubscribe(boolean unsubscribe) {
        isUnsubscribe = unsubscribe;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Display row: threadId stays null and _id stays 0, so DIFF_CALLBACK can tell such rows apart
     * only by id and their kind flags.
     */
    @Ignore
    public Inbox(String profilePicture, String name, String subject, String snippet, String receivedAt, List<MessageAttachment> attachments, int opened) {
        this.profilePicture = profilePicture;
        this.name = name;
        this.subject = subject;
        this.snippet = snippet;
        this.receivedAt = receivedAt;
        this.attachments = attachments;
        this.opened = opened;
    }

    public Inbox(int id, String threadId, int firstMessageId, int accountId, String subject, String snippet, String senders, String receivedAt, String lastReceivedAt, String lastHistoryId) {
        this._id = id;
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

    @Ignore
    public Inbox() {

    }

    /**
     * Date header row. DIFF_CALLBACK separates headers by dateText, e.g. headers with texts A and
     * B are different items although both have _id 0.
     */
    @Ignore
    public Inbox(boolean isDate, String dateText) {
        this.isDate = isDate;
        this.dateText = dateText;
    }

    /**
     * Two unsubscribe rows always count as the same item in DIFF_CALLBACK, since _id, flags and
     * the null dateText all match; name is never compared, snippet only in areContentsTheSame.
     */
    @Ignore
    public Inbox(boolean isUnsubscribe, String name, String snippet) {
        this.isUnsubscribe = isUnsubscribe;
        this.name = name;
        this.snippet = snippet;
    }

    @Ignore
    public Inbox(boolean isAd, String name, String subject, String snippet, float rating, String cta) {
        this.isAd = isAd;
        this.name = name;
        this.subject = subject;
        this.snippet = snippet;
        this.rating = rating;
        this.cta = cta;
    }

    /**
     * Loading placeholder: only isLoading is set.
     */
    @Ignore
    public Inbox(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public int getId() {
        return _id;
    }

    @Nullable
    public Integer getFirstMessageId() {
        return firstMessageId;
    }

    public String getLastHistoryId() {
        return lastHistoryId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getSenders() {
        return senders;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public String getLastReceivedAt() {
        return lastReceivedAt;
    }

    public List<MessageAttachment> getAttachments() {return attachments;}

    /**
     * Returns the stored integer flag rather than a boolean, as isStarred, isArchived and isDraft
     * also do.
     */
    public int isOpened() {
        return opened;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isBlockImages() {
        return blockImages;
    }

    public int isStarred() {
        return starred;
    }

    public int isArchived() {
        return archived;
    }

    public int isDraft() {
        return draft;
    }

    public boolean isDate() {
        return isDate;
    }

    public String getDateText() {
        return dateText;
    }

    public boolean isUnsubscribe() {
        return isUnsubscribe;
    }

    public boolean isAd() {
        return isAd;
    }

    public float getRating() {
        return rating;
    }

    public String getCta() {
        return cta;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * areItemsTheSame decides which old and new rows are the same item, areContentsTheSame whether
     * such a row must be rebound. A change only in name, senders, receivedAt, profilePicture or
     * attachments leaves areContentsTheSame true.
     */
    public static final DiffUtil.ItemCallback<Inbox> DIFF_CALLBACK = new DiffUtil.ItemCallback<Inbox>() {
        @Override
        public boolean areItemsTheSame(@NonNull Inbox oldItem, @NonNull Inbox newItem) {
            // Identity is the database id. Rows built by the @Ignore constructors all keep _id 0,
            // so their kind and date text tell them apart.
            return oldItem.getId() == newItem.getId() && oldItem.isDate() == newItem.isDate()
                    && oldItem.isUnsubscribe() == newItem.isUnsubscribe() && oldItem.isAd() == newItem.isAd()
                    && oldItem.isLoading() == newItem.isLoading() && TextUtils.equals(oldItem.getDateText(), newItem.getDateText());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Inbox oldItem, @NonNull Inbox newItem) {
            // What a row shows: its subject and snippet, the read, star, archive and draft flags,
            // and the selection. TextUtils.equals treats two nulls as equal.
            return TextUtils.equals(oldItem.getSubject(), newItem.getSubject())
                    && TextUtils.equals(oldItem.getSnippet(), newItem.getSnippet())
                    && oldItem.isOpened() == newItem.isOpened() && oldItem.isStarred() == newItem.isStarred()
                    && oldItem.isArchived() == newItem.isArchived() && oldItem.isDraft() == newItem.isDraft()
                    && oldItem.isSelected() == newItem.isSelected();
        }
    };
}
