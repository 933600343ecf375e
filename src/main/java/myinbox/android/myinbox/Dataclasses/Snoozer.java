package myinbox.android.myinbox.Dataclasses;

/**
 * Plain holder for one row of the snoozers table. A rule matches by sender, thread or type. For a
 * "custom" till, datetime ("yyyy-MM-dd HH:mm:ss") wins when set, else day and time ("HH:mm") are
 * used.
 */
public class Snoozer {

    public long id;
    public String type;
    public String sender;
    public String threadId;
    public String till;
    public String day;
    public String time;
    public String datetime;

    public Snoozer() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setTill(String till) {
        this.till = till;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getTill() {
        return till;
    }

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getDatetime() {
        return datetime;
    }
}
