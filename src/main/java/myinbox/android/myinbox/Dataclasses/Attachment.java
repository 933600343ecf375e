package myinbox.android.myinbox.Dataclasses;

/**
 * Plain attachment holder with no Room annotations. msgId is the local messages._id and messageId
 * the provider's message id. body holds Base64 data, path a file on disk.
 */
public class Attachment {

    public long id;
    public long msgId;
    public String messageId;
    public String attachmentId;
    public String name;
    public String body;
    public String type;
    public String path;
    public long size;
    public int icon;

    public Attachment() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public long getId() {
        return id;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public int getIcon() {
        return icon;
    }
}
