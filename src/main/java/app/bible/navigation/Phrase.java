package app.bible.navigation;

/**
 * One timed phrase of a chapter's audio: its id (such as "3a") and start/end times in ms.
 */
public class Phrase {

    private String id;
    private int startTime;
    private int endTime = -1;
    private String text;

    public Phrase(String id, int startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * True when no start time is known (a negative one).
     */
    public boolean isUnset() {
        return startTime < 0;
    }

    public int getEndTime() {
        return endTime;
    }

    public boolean hasEndTime() {
        return endTime >= 0;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
