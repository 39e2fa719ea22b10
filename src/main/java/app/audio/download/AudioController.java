package app.audio.download;

import app.audio.options.AudioRecordingListener;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.common.MediaFile;
import app.media.AlertDialog;
import app.playback.ActivityState;
import app.settings2.AppHost;
import callback.UrlCallback;
import media.ActionListener;
import media.ContentSource;
import recording.AudioRecording;
import storage.AudioSaver;
import storage.PathUtils;
import util.DownloadJob;
import util.FileUtils;
import util.StringUtils;
import util.TaskList;

/**
 * The app's audio, kept for all reader pages: the player of the audio that is playing, the one
 * queued to play next, the playback state and the section whose audio it is; it finds the
 * downloaded copies of audio files in their download folders.
 */
public class AudioController {

  private final DownloadStorage storage;
  private final AppHost host;
  private final AudioDownloader downloader;
  private ChapterSection section;

  private ActionListener currentPlaylist;
  private ActionListener queuedPlaylist;
  private ActivityState state = ActivityState.OFF;
  private ActivityState startPosition = ActivityState.OFF;

  public AudioController(DownloadStorage storage, AppHost host, AudioDownloader downloader) {
    this.storage = storage;
    this.host = host;
    this.downloader = downloader;
  }

  public void setSection(ChapterSection section) {
    this.section = section;
  }

  /**
   * Where a file of the content source is kept once downloaded.
   */
  public String getFilePath(Book collection, ContentSource source, String name) {
    return PathUtils.join(storage.getDownloadFolder(source), name);
  }

  /**
   * Looks for a downloaded copy of the file; when there is one, the file gets its location and
   * counts as downloaded.
   */
  public boolean findLocalFile(MediaFile file, ChapterRequest request) {
    ContentSource source = host.getContext().getMedia().getMediaSource(file.getSource());
    boolean found = false;
    if (source != null) {
      String path = PathUtils.join(storage.getDownloadFolder(source), file.getFileName());
      found = FileUtils.fileExists(path);
      if (found) {
        file.setLocation(path);
        file.setDownloaded(true);
      }
    }
    return found;
  }

  public ActivityState getState() {
    return state;
  }

  /**
   * The state playback starts in when a page opens.
   */
  public ActivityState getStartPosition() {
    return startPosition;
  }

  public ActionListener getCurrentPlaylist() {
    return currentPlaylist;
  }

  public ActionListener getQueuedPlaylist() {
    return queuedPlaylist;
  }

  /**
   * True while a player holds audio.
   */
  public boolean hasSession() {
    return currentPlaylist != null;
  }

  /**
   * Stops and frees the playing audio.
   */
  public void stop() {
    if (currentPlaylist != null) {
      currentPlaylist.release();
    }
    state = ActivityState.OFF;
  }

  /**
   * Downloads the tasks, in their order, in place of the queue.
   */
  public void playTasks(TaskList tasks, PlaybackListener listener) {
    downloader.resumeQueue(tasks, listener);
  }

  /**
   * The progress dialog of the download, with its cancel action.
   */
  public AlertDialog createTaskDialog(DownloadJob task) {
    return downloader.createProgressDialog(task);
  }

  /**
   * Asks the media server where the recording's file is.
   */
  public void fetchRecording(AudioRecording recording, AudioRecordingListener listener) {
    downloader.fetchDownloadUrl(recording, new UrlCallback() {
      @Override
      public void onUrlReady(AudioRecording item) {
        listener.onSuccess(item);
      }

      @Override
      public void onUrlFailed(AudioRecording item) {
        listener.onFailure(item);
      }
    });
  }

  // --- af3 ---

  /**
   * Cuts the verses of the request out of the audio file at the path into the named file, by the
   * timings of the page's audio in the playing section's book; the flag lets the output replace
   * an existing file.
   */
  public void importAudio(ChapterRequest request, String pageId, String path, String fileName,
      AudioSaver.Listener listener, boolean overwrite) {
    AudioInfo audio = section.getBookModel().getChapter(StringUtils.toInt(pageId));
    downloader.convertAudio(request, audio, path, fileName, null, overwrite);
  }
}
