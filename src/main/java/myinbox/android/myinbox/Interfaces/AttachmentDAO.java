/*
 * Room data-access interface that returns, as a list, every attachment row whose message_id equals
 * the given message id.
 */
package myinbox.android.myinbox.Interfaces;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import java.util.List;

import myinbox.android.myinbox.Dataclasses.MessageAttachment;

@Dao
public interface AttachmentDAO {
    @Query("SELECT * FROM attachments " + "WHERE message_id = :messageId")
    List<MessageAttachment> getMessageAttachments(int messageId);
}
