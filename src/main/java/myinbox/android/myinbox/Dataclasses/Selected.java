/*
 * Records one selected list row: its list position, a numeric id, the thread id and its starred
 * and archived state. Sorting with compareTo orders selections by descending index.
 */
package myinbox.android.myinbox.Dataclasses;

public class Selected implements Comparable {

    public int index;
    public long id;
    public String threadId;
    public boolean starred, archived;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Selected(int index, long id, String threadId) {
        this.index = index;
        this.id = id;
        this.threadId = threadId;
    }

    public int getIndex() {
        return index;
    }

    public long getId() {
        return id;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Returns the other index minus this one, so larger indices sort first: indices 2, 7 and 4
     * sort as 7, 4, 2. With raw Comparable, passing anything but a Selected throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return ((Selected) o).getIndex() - this.getIndex();
    }
}
