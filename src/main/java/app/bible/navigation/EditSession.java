package app.bible.navigation;

import core.AppConfig;

/**
 * One page of a book: a chapter (number 1 and up) or the introduction (number 0), holding the
 * marker items of its SFM text, or its HTML content, and the audio of the chapter.
 */
public class EditSession {

    private final int index;
    private final int number;
    private final RefBuilder items = new RefBuilder();
    private String content;
    private String title;
    private AppConfig imageSettings;
    private AppConfig textSettings;
    private Chapter chapter;
    private boolean hidden = false;
    private boolean flagged = false;

    public EditSession(int index, int number) {
        this.index = index;
        this.number = number;
    }

    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return number;
    }

    public String getId() {
        return Integer.toString(number);
    }

    public boolean isIntroduction() {
        return number == 0;
    }

    public RefBuilder getItems() {
        return items;
    }

    public void addTextItem(Ref item) {
        items.add(item);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasCustomTitle() {
        return title != null && !title.isEmpty();
    }

    public AppConfig getImageSettings() {
        return imageSettings;
    }

    public void setImageSettings(AppConfig settings) {
        imageSettings = settings;
    }

    public boolean hasCustomImageSettings() {
        return imageSettings != null && !imageSettings.isEmpty();
    }

    public AppConfig getTextSettings() {
        return textSettings;
    }

    public void setTextSettings(AppConfig settings) {
        textSettings = settings;
    }

    public boolean hasCustomTextSettings() {
        return textSettings != null && !textSettings.isEmpty();
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public boolean hasAudio() {
        return chapter != null && chapter.hasAudio();
    }

    /**
     * Forgets the audio duration, so that it is measured again.
     */
    public void resetDuration() {
        if (chapter != null) {
            chapter.setDuration(0L);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEnabled() {
        return !hidden;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * The chapter label (\cl), or "" when the chapter has none.
     */
    public String getChapterLabel() {
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("cl")) {
                return item.getText();
            }
        }
        return "";
    }

    public boolean hasVerses() {
        return getFirstVerse() != null;
    }

    /**
     * The number of the first verse (\v) of the page, or null when it has none.
     */
    public String getFirstVerse() {
        for (Ref item : (Iterable<Ref>) items) {
            if (item.getMarker().equals("v")) {
                return item.getNumber();
            }
        }
        return null;
    }

    public void clear() {
        items.clear();
        content = null;
    }
}
