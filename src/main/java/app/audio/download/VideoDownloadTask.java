/*
 * A MediaEvent that asks for a book's audio file on behalf of a playlist track. Each new request
 * takes the next number from a counter shared by all instances, so the highest number is the
 * newest request. getChapterNumber finds which of the book's chapters lists the file.
 */
package app.audio.download;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.bible.navigation.BookModel;
import app.bible.navigation.Chapter;
import app.common.MediaFile;
import app.player.MediaEvent;
import config.MediaType;
import media.ContentSource;

/**
 * A request to find or fetch the media file of a book, numbered in the order the requests are
 * made, so that only the latest one is answered. It keeps the playlist track the file is for,
 * whether the file was found on the device, and what to run once the file is ready.
 */
public class VideoDownloadTask extends MediaEvent {

  /**
   * Static and atomic: one counter for every instance, safe to increment from several threads. The
   * first request gets 1.
   */
  private static final AtomicInteger lastRequestId = new AtomicInteger();

  private final BookModel book;
  private final Bookmark bookmark;
  private boolean found;

  public VideoDownloadTask(BookModel book, ContentSource source, MediaFile mediaFile,
      Bookmark bookmark) {
    // Every request is made with media type AUDIO.
    super(lastRequestId.incrementAndGet(), MediaType.AUDIO, source, mediaFile);
    this.book = book;
    this.bookmark = bookmark;
  }

  public BookModel getBook() {
    return book;
  }

  public Bookmark getBookmark() {
    return bookmark;
  }

  /**
   * Written here but not read by any member shown.
   */
  public void setFound(boolean found) {
    this.found = found;
  }

  /**
   * The number of the book's chapter whose audio the file is; -1 when no chapter lists it.
   */
  public int getChapterNumber() {
    // Linear search through the chapters in order; the first chapter whose audio files contain the
    // file wins, with contains comparing by equals.
    for (Chapter chapter : (List<Chapter>) book.getChapters()) {
      if (chapter.getAudioFiles().contains(getFile())) {
        return chapter.getNumber();
      }
    }
    return -1;
  }
}
