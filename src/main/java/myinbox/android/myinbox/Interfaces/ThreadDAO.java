/*
 * Room queries returning pageable thread lists for one account as DataSource.Factory objects keyed
 * by integer position, so a paged list can load Inbox rows on demand. Every query selects
 * threads.* after joining threads with either messages or message_folders. Each groups by thread
 * id, so a thread with several matching rows appears once.
 */
package myinbox.android.myinbox.Interfaces;

import android.arch.paging.DataSource;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import myinbox.android.myinbox.Dataclasses.Inbox;

@Dao
public interface ThreadDAO {
    /**
     * query is used as a SQL LIKE pattern exactly as passed, so the caller must add % wildcards to
     * get substring matches across senders, cc, bcc, recipients, subject and snippet.
     */
    @Query("SELECT threads.* FROM messages INNER JOIN threads ON messages.thread_id = threads.thread_id  WHERE threads.account_id = :accountId AND (messages.senders LIKE :query OR messages.cc LIKE :query OR messages.bcc LIKE :query OR messages.recipients LIKE :query OR messages.subject LIKE :query OR messages.snippet LIKE :query) GROUP BY threads.thread_id ORDER BY messages.received_at DESC")
    public DataSource.Factory<Integer, Inbox> searchThreads(int accountId, String query);

    /**
     * folder is compared with the text folders.folder_id, while the join to message_folders uses
     * the numeric folders._id.
     */
    @Query("SELECT threads.* FROM message_folders INNER JOIN folders ON message_folders.folder_id = folders._id INNER JOIN threads ON message_folders.thread_id = threads.thread_id WHERE folders.folder_id = :folder AND threads.account_id = :accountId GROUP BY threads.thread_id ORDER BY DATETIME(threads.last_received_at) DESC")
    public DataSource.Factory<Integer, Inbox> getLastThreads(int accountId, String folder);

    /**
     * Same as getLastThreads without the folder filter, so a thread is listed only if it has at
     * least one message_folders row.
     */
    @Query("SELECT threads.* FROM message_folders INNER JOIN folders ON message_folders.folder_id = folders._id INNER JOIN threads ON message_folders.thread_id = threads.thread_id WHERE threads.account_id = :accountId GROUP BY threads.thread_id ORDER BY DATETIME(threads.last_received_at) DESC")
    public DataSource.Factory<Integer, Inbox> getThreads(int accountId);

    /**
     * The join is on first_message_id, so a thread matches only through the senders of its first
     * message.
     */
    @Query("SELECT threads.*  FROM messages INNER JOIN threads ON messages._id = threads.first_message_id WHERE messages.account_id = :accountId AND messages.senders LIKE :email GROUP BY messages.thread_id ORDER BY messages.received_at DESC")
    public DataSource.Factory<Integer, Inbox> getProfileThreads(int accountId, String email);

    /**
     * Same query as the two-argument overload, with LIMIT capping the result at max rows.
     */
    @Query("SELECT threads.*  FROM messages INNER JOIN threads ON messages._id = threads.first_message_id WHERE messages.account_id = :accountId AND messages.senders LIKE :email GROUP BY messages.thread_id ORDER BY messages.received_at DESC LIMIT :max")
    public DataSource.Factory<Integer, Inbox> getProfileThreads(int accountId, String email, int max);
}
