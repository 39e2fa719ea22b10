package app.audio.download;

import java.util.concurrent.atomic.AtomicInteger;

import app.bible.navigation.BookModel;
import app.common.MediaFile;
import app.player.MediaEvent;
import config.MediaType;
import media.ContentSource;

/**
 * A request to find or fetch the media file of a book, numbered in the order the requests are
 * made, so that only the latest one is answered.
 */
public class VideoDownloadTask extends MediaEvent {

  private static final AtomicInteger lastRequestId = new AtomicInteger();

  private final BookModel book;
  private final Object selection;

  public VideoDownloadTask(BookModel book, ContentSource source, MediaFile mediaFile,
      Object selection) {
    super(lastRequestId.incrementAndGet(), MediaType.VIDEO, source, mediaFile);
    this.book = book;
    this.selection = selection;
  }
}
