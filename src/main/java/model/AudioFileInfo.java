package model;

/**
 * An audio file found for a chapter.
 */
public class AudioFileInfo {
}
