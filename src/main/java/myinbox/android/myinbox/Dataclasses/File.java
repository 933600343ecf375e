package myinbox.android.myinbox.Dataclasses;

/**
 * One row of a file list: an attachment, a date header (isDate) or a link (isLink). Header rows
 * carry only dateText. Nothing creates link rows yet, so link, title, description and url have no
 * setters.
 */
public class File {

    public long id;
    public long msgId;
    public long folderAttachmentId;
    public String name;
    public long size;
    public String body;
    public String attachmentId;
    public String path;
    public String sender;
    public int icon;
    public String type;
    public String messageId;
    /**
     * Received time in "yyyy-MM-dd HH:mm:ss".
     */
    public String date;
    public boolean dateHeader;
    public String dateText;
    public boolean link;
    public String title, description, url;

    public File() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setFolderAttachmentId(long folderAttachmentId) {
        this.folderAttachmentId = folderAttachmentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Marks this row as a date header. It does not touch the date string.
     */
    public void setDate(boolean dateHeader) {
        this.dateHeader = dateHeader;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public long getId() {
        return id;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getFolderAttachmentId() {
        return folderAttachmentId;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getBody() {
        return body;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getPath() {
        return path;
    }

    public String getSender() {
        return sender;
    }

    public int getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDate() {
        return date;
    }

    public boolean isDate() {
        return dateHeader;
    }

    public String getDateText() {
        return dateText;
    }

    public boolean isLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
