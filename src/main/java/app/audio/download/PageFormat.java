/*
 * Pairs a chapter's media file with its content source, plus a saved flag.
 */
package app.audio.download;

import app.bible.navigation.BookModel;
import app.common.MediaFile;

import media.ContentSource;

/**
 * A chapter's audio file with the book and the content source it belongs to, and whether its
 * download has been saved in the database.
 */
public class PageFormat
{
  /**
   * With the media file, this sets the download path worked out by
   * DownloadStorage.getDownloadPath.
   */
  private final ContentSource source;
  private final MediaFile mediaFile;
  /**
   * False for every new object until setSaved changes it.
   */
  private boolean saved = false;

  /**
   * The book model argument is not kept by this class.
   */
  public PageFormat(BookModel bookModel, ContentSource source, MediaFile mediaFile)
  {
    this.source = source;
    this.mediaFile = mediaFile;
  }

  public ContentSource getSource()
  {
    return source;
  }

  public MediaFile getMediaFile()
  {
    return mediaFile;
  }

  public boolean isSaved()
  {
    return saved;
  }

  public void setSaved(boolean saved)
  {
    this.saved = saved;
  }
}
