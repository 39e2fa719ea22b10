/*
 * A download job for one chapter's audio that keeps the book, its model and the chapter number,
 * and reads the audio file back from the model each time it is needed. Its address falls back from
 * the one given to the job to the media file's stream URL, and only that stream URL is treated as
 * expirable.
 */
package recording;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterSection;
import app.common.MediaFile;
import app.player.MediaEvent;

import util.DownloadJob;
import util.StringUtils;

/**
 * The audio file of one chapter of a book, to download.
 */
public class AudioRecording extends DownloadJob {

	private final Book book;
	private final BookModel bookModel;
	private final int chapter;

	public AudioRecording(Book book, BookModel bookModel, int chapter, String fileName) {
		// The chapter's audio source goes to the job as given; the chapter must have an audio
		// file, because it is read before any field is set.
		super(fileName, bookModel.getChapter(chapter).getAudioFile().getSource());
		this.book = book;
		this.bookModel = bookModel;
		this.chapter = chapter;
	}

	/**
	 * The recording of the section's chapter audio.
	 */
	public AudioRecording(ChapterSection section, AudioInfo info) {
		// Takes the book and model from the section, and the chapter number and file name from the
		// audio info.
		this(section.getBook(), section.getBookModel(), info.getNumber(), info.getFilename());
	}

	public Book getBook() {
		return book;
	}

	public BookModel getBookModel() {
		return bookModel;
	}

	public int getChapter() {
		return chapter;
	}

	/**
	 * The chapter's audio file.
	 */
	public MediaFile getMediaFile() {
		return bookModel.getChapter(chapter).getAudioFile();
	}

	/**
	 * The address set for the download, else the one the media server gave for the file.
	 */
	@Override
	public String getUrl() {
		String url = super.getUrl();
		// Only a null job address falls back; an empty one is returned as it is.
		return url != null ? url : getMediaFile().getStreamUrl();
	}

	/**
	 * An address given by the media server may expire.
	 */
	@Override
	public boolean isUrlExpirable() {
		// Uses super.getUrl rather than getUrl, so the address is expirable only when no job
		// address was set and the stream URL is non-empty.
		return super.getUrl() == null && StringUtils.isNotEmpty(getMediaFile().getStreamUrl());
	}

	public void setRequest(MediaEvent request) {
		// The media event is stored as the job's target.
		setTarget(request);
	}

	/**
	 * The collection the book is in.
	 */
	public Book getCollection() {
		return book;
	}
}
