/*
 * Holds one notice's id, title, text, time and read flag.
 */
package app.message;

public class NoticeMessage {
    public int id;
    public String title;
    public String content;
    public long time;
    public boolean read = false;
}
