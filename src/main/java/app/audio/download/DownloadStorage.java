/*
 * Maps content sources to download folders under the app's external files path, and checks whether
 * downloaded files still exist. A file's location can be either a file path or a MediaStore
 * content URI.
 */
package app.audio.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.access.MediaFileManager;

import media.ContentSource;

import storage.PathUtils;

import util.FileUtils;

/**
 * Where downloaded audio files are kept: a folder for each content source under the app's
 * external files folder.
 */
public class DownloadStorage
{
  private final Context context;
  private final MediaFileManager fileManager;

  public DownloadStorage(Context context, MediaFileManager fileManager)
  {
    this.context = context;
    this.fileManager = fileManager;
  }

  /**
   * The folder of the content source's downloads.
   */
  public String getDownloadFolder(ContentSource source)
  {
    // For a source with id "s1", this is the external files path joined with "audio" and then with
    // "s1".
    return PathUtils.join(PathUtils.join(fileManager.getExternalFilesPath(), "audio"), source.getId());
  }

  /**
   * The path of the chapter's file when it has already been downloaded into its folder; null
   * when it has not.
   */
  public String getDownloadPath(PageFormat format)
  {
    String path = PathUtils.join(getDownloadFolder(format.getSource()), format.getMediaFile().getFileName());
    // Returns null when there is no file at the path, so callers can tell a missing download from
    // an empty string.
    return FileUtils.fileExists(path) ? path : null;
  }

  /**
   * Whether the file is still there: a path on the device, or a content URI of the MediaStore.
   */
  public boolean fileExists(String name, String location)
  {
    boolean result = false;
    if (location != null && location.startsWith("content://"))
    {
      // Try-with-resources closes the cursor even when moveToFirst throws.
      try (Cursor cursor = context.getContentResolver().query(Uri.parse(location), null, null, null, null))
      {
        // A null cursor or an empty result both count as the file being gone.
        result = cursor != null && cursor.moveToFirst();
      }
    }
    else if (location != null)
    {
      // A null location falls past both branches and gives false.
      result = FileUtils.fileExists(location);
    }
    return result;
  }
}
