/*
 * Describes the audio of one chapter or page. A list of media files makes it single-file or
 * page-by-page audio. An optional fixed duration makes a timer play it. Text with no file makes it
 * speech. Most yes/no questions are built from hasAudio, hasAudioFile and hasMultipleFiles. A
 * duration above zero overrides the sum of the file durations.
 */
package app.bible.navigation;

import app.common.ChapterFilter;
import app.common.MediaFile;
import book.AudioContinuation;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio of one chapter or page: its media file(s), duration and phrase timings.
 */
public class AudioInfo {

    private int number;
    /**
     * A raw list holding only MediaFile objects; the getters cast on the way out.
     */
    private final List files = new ArrayList();
    /**
     * Zero or less means no duration is set; getDuration, getContinuation and usesDefaultDuration
     * all test it that way.
     */
    private long duration = 0L;
    private final PageTimer timings = new PageTimer();
    private ChapterFilter sourceType;
    private BackgroundType background;
    private String text;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * The first media file, created empty when there is none yet.
     */
    public MediaFile getAudioFile() {
        if (files.isEmpty()) {
            // Calling this on empty audio adds a blank file, so the list grows by one. That is why
            // hasAudioFile and getFilename check isEmpty first.
            files.add(new MediaFile());
        }
        return (MediaFile) files.get(0);
    }

    public List getAudioFiles() {
        return files;
    }

    public MediaFile addFile() {
        MediaFile file = new MediaFile();
        files.add(file);
        return file;
    }

    public boolean hasMultipleFiles() {
        return files.size() > 1;
    }

    public boolean hasAudioFile() {
        return !files.isEmpty() && getAudioFile().hasFile();
    }

    public boolean hasAudio() {
        // Two or more files count as audio even when the first names no file.
        return hasAudioFile() || hasMultipleFiles();
    }

    /**
     * A chapter is marked when audio is given for it.
     */
    public boolean isMarked() {
        return hasAudio();
    }

    /**
     * Complete when it has audio and the timings of its phrases.
     */
    public boolean isComplete() {
        return hasAudio() && hasTimings();
    }

    /**
     * The set duration; when none is set, the sum of the file durations.
     */
    public long getDuration() {
        // A duration of 5000 is returned as it is; with 0 set, files of 1000 and 2500 give 3500.
        if (duration > 0L) {
            return duration;
        }
        long total = 0L;
        for (MediaFile file : (List<MediaFile>) files) {
            total += file.getDuration();
        }
        return total;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public PageTimer getTimings() {
        return timings;
    }

    public boolean hasTimings() {
        return !timings.isEmpty();
    }

    public void setSourceType(ChapterFilter type) {
        sourceType = type;
    }

    /**
     * True when the audio comes from a source of the given type.
     */
    public boolean matches(ChapterFilter filter) {
        // Compared by identity, so a null filter matches only audio whose source type was never
        // set.
        return hasAudio() && sourceType == filter;
    }

    /**
     * Sets the background of the audio (audio background).
     */
    public void setBackground(BackgroundType background) {
        this.background = background;
    }

    /**
     * Sets the text given for the audio (its timing element).
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean hasFileList() {
        return hasMultipleFiles();
    }

    /**
     * The file name of the first media file; null when there is none.
     */
    public String getFilename() {
        // Checking isEmpty first keeps the call from adding a blank file.
        return files.isEmpty() ? null : getAudioFile().getFileName();
    }

    /**
     * Audio with neither a file nor a duration of its own goes on from the previous page's.
     */
    public AudioContinuation getContinuation() {
        // A file, or a fixed duration with no file, is played on its own; only audio with neither
        // goes on from the previous page.
        return (hasAudio() || duration > 0L) ? AudioContinuation.PLAY_FILE : AudioContinuation.CONTINUE_FROM_PREVIOUS;
    }

    public AudioContinuation getPlaybackMode() {
        return getContinuation();
    }

    /**
     * The duration set for audio without a file, played by a timer.
     */
    public long getTimerDuration() {
        return duration;
    }

    /**
     * True when no duration is set, so a timer plays the default length.
     */
    public boolean usesDefaultDuration() {
        return duration <= 0L;
    }

    /**
     * True when the audio file's length is not known yet.
     */
    public boolean needsDuration() {
        // Zero length counts as unknown. Empty audio is never asked, because hasAudioFile is false
        // for it.
        return hasAudioFile() && getAudioFile().getDuration() == 0L;
    }

    /**
     * Text read out by speech: text given for audio that has no file.
     */
    public boolean isSpeech() {
        // Any audio at all, even several files without names, makes this false.
        return !hasAudio() && text != null && !text.isEmpty();
    }

    public boolean isLoaded() {
        return hasAudioFile();
    }

    /**
     * One file plays the whole chapter.
     */
    public boolean isChapterAudio() {
        // False for several files even when the first names one; those are page audio.
        return hasAudioFile() && !hasMultipleFiles();
    }

    /**
     * The chapter is played page by page, one file a page.
     */
    public boolean isPageAudio() {
        return hasMultipleFiles();
    }

    /**
     * Returns the same number as getNumber.
     */
    public int getPageIndex() {
        return number;
    }

    /**
     * False by default; no setter is shown.
     */
    private boolean captionHidden;

    /**
     * True when no caption is prepared from the audio for its page.
     */
    public boolean isCaptionHidden() {
        return captionHidden;
    }

    /**
     * False by default; no setter is shown.
     */
    private boolean repeated = false;

    /**
     * True when the audio is played again from its start when it ends.
     */
    public boolean isRepeated() {
        return repeated;
    }
}
