/*
 * Mutable holder for a base64 string together with two integers, start and end, all set in the
 * constructor and exposed through getters and setters.
 */
package myinbox.android.myinbox.Dataclasses;

public class Image {

    public String base64;
    public int start, end;

    public Image(String base64, int start, int end) {
        this.base64 = base64;
        this.start = start;
        this.end = end;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getBase64() {
        return base64;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
