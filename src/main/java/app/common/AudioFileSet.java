/*
 * Raw list of MediaFile entries; addFile appends a new file and returns it, and find returns the
 * first exact name match, so a repeated name always yields the earliest entry.
 */
package app.common;

import java.util.ArrayList;

/**
 * The audio files given for a book (audio-files element).
 */
public class AudioFileSet extends ArrayList {

	public MediaFile addFile(String fileName) {
		MediaFile file = new MediaFile();
		file.setFilename(fileName);
		add(file);
		return file;
	}

	/**
	 * The file of the given file name; null when there is none.
	 */
	public MediaFile find(String fileName) {
		for (MediaFile file : (Iterable<MediaFile>) this) {
			if (file.getFileName().equals(fileName)) {
				return file;
			}
		}
		return null;
	}
}
