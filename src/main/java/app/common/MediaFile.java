/*
 * Mutable record filled field by field, partly from the book XML and partly as the file is found
 * or downloaded. setLocation and setDownloaded record the device copy, setStreamUrl where the file
 * streams from, and setDate and setSize the download's details. reset clears only size and date.
 * runRules lets an event walk hand this file to its handler.
 */
package app.common;

import config.EventArgs;
import config.EventResult;
import config.EventSource;

import format.Bookmark;

import java.text.ParseException;
import java.util.Date;

/**
 * One media (audio) file of a chapter: file name, source id and the details given in the book
 * XML (id, length, size, volume, title, key).
 */
public class MediaFile {

	private String id;
	/**
	 * Starts empty rather than null, so hasFile is false until a name is set, and name comparisons
	 * in AudioFileSet.find work on a fresh file.
	 */
	private String fileName = "";
	private String source;
	private String title;
	private String key;
	private boolean encoded;
	private long duration;
	private long size;
	private int volume;
	private boolean active = true;
	private String path;
	private boolean cached;
	private String streamUrl;
	private String date;
	private String fileType;
	private String sourceFilename;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFilename(String fileName) {
		this.fileName = fileName;
	}

	public boolean hasFile() {
		return fileName != null && !fileName.isEmpty();
	}

	/**
	 * True when the file is kept under another name at its source (the asset's own name).
	 */
	public boolean hasSourceFilename() {
		return sourceFilename != null && !sourceFilename.isEmpty();
	}

	public String getSourceFilename() {
		return sourceFilename;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The key and its encoded flag are always set together; getKey returns the key as stored,
	 * whatever the flag.
	 */
	public void setKey(String key, boolean encoded) {
		this.key = key;
		this.encoded = encoded;
	}

	/**
	 * The length in ms (the len attribute).
	 */
	public long getDuration() {
		return duration;
	}

	public void setLength(long duration) {
		this.duration = duration;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean hasSize() {
		return size > 0;
	}

	/**
	 * The date the file was downloaded, as the database keeps it.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * The date the file was downloaded; null when it has none.
	 */
	public Date getModifiedDate() {
		try {
			// Parsed on each call with format.Bookmark's date format; text that the format rejects
			// gives null, the same as no date.
			return date != null ? Bookmark.getDateFormat().parse(date) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The file type (extension) the content source gives its files.
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Forgets the size and date of a download that is gone.
	 */
	public void reset() {
		// After reset, hasSize is false and getModifiedDate returns null; location, downloaded
		// flag and stream URL keep their values.
		size = 0;
		date = null;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The full path of the file on the device (or its MediaStore URI), once a search or a download
	 * has put it there.
	 */
	public String getLocation() {
		return path;
	}

	public void setLocation(String path) {
		this.path = path;
	}

	/**
	 * True once the file is known to be on the device (at getLocation).
	 */
	public boolean isDownloaded() {
		return cached;
	}

	public void setDownloaded(boolean cached) {
		this.cached = cached;
	}

	/**
	 * The URL the file is streamed from.
	 */
	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * True when the stream URL already points at a file on the device (an absolute path or a
	 * file: URL), so no download URL is needed.
	 */
	public boolean isLocal() {
		return streamUrl != null && (streamUrl.startsWith("/") || streamUrl.startsWith("file:"));
	}

	/**
	 * Hands this file to the walk's handler and returns what it asks for.
	 */
	public EventResult runRules(EventSource source, EventArgs args) {
		// Returns whatever the handler's onItem gives back for this file; nothing here changes the
		// file itself.
		return source.onItem(this, args);
	}
}
