/*
 * Holds the app's audio playback state and player, and answers the reader's requests about audio
 * files. It finds downloaded audio through DownloadStorage's folders, or through the downloader
 * when a file is not in its folder. Downloads, stream addresses and audio cutting are passed on to
 * AudioDownloader. Results are written back into the chapter's AudioInfo and MediaFile objects
 * rather than returned. Stream-address answers for a recording are posted to the main thread, and
 * phrase timings are parsed from the audio's timing text into its PageTimer.
 */
package app.audio.download;

import android.os.Handler;
import android.os.Looper;

import app.audio.options.AudioRecordingListener;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Phrase;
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
 * The app's audio, kept for all reader pages: the player of the audio that is playing, the
 * playback state and the section whose audio it is; it finds the downloaded copies of audio files
 * in their download folders, runs download jobs, asks the media server for stream addresses and
 * reads phrase timings.
 */
public class AudioController {

  /**
   * Gives the per-source download folders used by getFilePath and findLocalFile.
   */
  private final DownloadStorage storage;
  private final AppHost host;
  private final AudioDownloader downloader;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by setSection; only importAudio reads it, so setSection must be called before importAudio.
   */
  private ChapterSection section;

  private ActionListener currentPlaylist;
  /**
   * OFF until setState or stop changes it.
   */
  private ActivityState state = ActivityState.OFF;
  /**
   * Starts as OFF; no member shown here changes it.
   */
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
    // Only the source's download folder and the name form the path; the path is returned whether
    // or not a file exists there.
    return PathUtils.join(storage.getDownloadFolder(source), name);
  }

  /**
   * Looks for a downloaded copy of the file in the source's download folder, else, for a request,
   * where the download of the request's chapter put it; when there is one, the file gets its
   * location and counts as downloaded.
   */
  public boolean findLocalFile(MediaFile file, ChapterRequest request) {
    // A file whose source id names no media source skips the folder check and goes straight to the
    // downloader.
    ContentSource source = host.getContext().getMedia().getMediaSource(file.getSource());
    boolean found = false;
    if (source != null) {
      String path = PathUtils.join(storage.getDownloadFolder(source), file.getFileName());
      found = FileUtils.fileExists(path);
      // Only a file actually found is changed, so a miss leaves the file's location and downloaded
      // flag as they were.
      if (found) {
        file.setLocation(path);
        file.setDownloaded(true);
      }
    }
    // The || short-circuits, so the downloader is asked only when the folder had no copy and a
    // request was given. With a null request a miss returns false.
    return found || (request != null && downloader.verifyDownload(file, request));
  }

  public ActivityState getState() {
    return state;
  }

  /**
   * The playback state that the reader's audio bar shows.
   */
  public void setState(ActivityState state) {
    this.state = state;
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

  /**
   * True when the app has audio sources, so that the audio bar offers its speed button.
   */
  public boolean hasSession() {
    // True as soon as the app has any media source, whether or not anything is playing.
    return !host.getContext().getMedia().isEmpty();
  }

  /**
   * Stops and frees the playing audio.
   */
  public void stop() {
    // The state becomes OFF even when no player was set; the released player stays referenced here
    // until setCurrentPlaylist replaces it.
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
   * Asks the media server where the recording's file is; the listener hears the answer on the
   * main thread.
   */
  public void fetchRecording(AudioRecording recording, AudioRecordingListener listener) {
    downloader.fetchDownloadUrl(recording, new UrlCallback() {
      @Override
      public void onUrlReady(AudioRecording item) {
        // Posting moves the listener's call onto the main thread, whatever thread the downloader
        // answers on.
        mainHandler.post(() -> listener.onSuccess(item));
      }

      @Override
      public void onUrlFailed(AudioRecording item) {
        mainHandler.post(() -> listener.onFailure(item));
      }
    });
  }

  /**
   * Cuts the verses of the request out of the audio file at the path into the named file, by the
   * timings of the page's audio in the playing section's book; the flag lets the output replace
   * an existing file, and the listener hears how ffmpeg ended.
   */
  public void importAudio(ChapterRequest request, String pageId, String path, String fileName,
      AudioSaver.Listener listener, boolean overwrite) {
    // Uses the section set by setSection, not one passed in; pageId is turned into the chapter
    // number by StringUtils.toInt.
    AudioInfo audio = section.getBookModel().getChapter(StringUtils.toInt(pageId));
    downloader.convertAudio(request, audio, path, fileName, listener, overwrite);
  }

  /**
   * Runs the download job through the downloader's queue; the listener hears its steps.
   */
  public void runJob(DownloadJob job, PlaybackListener listener) {
    downloader.enqueueItem(job, listener);
  }

  /**
   * Gives the section's audio the file downloaded for its chapter, when the audio downloads table
   * has one that is still on the device.
   */
  public void loadAudioInfo(ChapterSection section) {
    // Works on the section passed in, not the one kept by setSection.
    AudioInfo info = section.getBookModel().getAudioInfo(section.getPage());
    if (info != null) {
      // The request is built from the book id, the book model's label and the audio's number.
      ChapterRequest request = new ChapterRequest(section.getBook().getId(),
          section.getBookModel().getLabel(), info.getNumber());
      LocalAudio local = downloader.findLocalAudio(request);
      // A null result means nothing was found, and the audio file is left unchanged.
      if (local != null) {
        MediaFile file = info.getAudioFile();
        file.setFilename(local.getName());
        file.setLocation(local.getLocation());
        file.setDownloaded(true);
      }
    }
  }

  /**
   * The address the media server gave for streaming the section's audio. When there is none yet
   * it is asked for, and written into the chapter's audio file when it comes; null until then.
   */
  public String getAudioUrl(Book collection, ChapterSection section) {
    AudioInfo info = section.getBookModel().getAudioInfo(section.getPage());
    String url = info != null ? info.getAudioFile().getStreamUrl() : null;
    // Both a null and an empty address count as missing, and an empty one is returned as null.
    if (info != null && (url == null || url.isEmpty())) {
      // Passing a null callback means nobody is told when the address arrives; getAudioUrl returns
      // null until the address has been stored in the audio file.
      downloader.fetchDownloadUrl(new AudioRecording(collection, section.getBookModel(),
          info.getNumber(), info.getFilename()), null);
      url = null;
    }
    return url;
  }

  /**
   * Reads the phrase timings of the section's audio from the text of its timing element: one
   * phrase a line, "start TAB end TAB id" with the times in seconds (a label track). Lines of
   * another form are left out.
   */
  public void loadTimings(ChapterSection section) {
    AudioInfo info = section.getBookModel().getAudioInfo(section.getPage());
    String text = info != null ? info.getText() : null;
    if (text != null) {
      PageTimer timings = info.getTimings();
      // Each line is trimmed before splitting, so the \r of a Windows line ending does not reach
      // the fields.
      for (String line : text.split("\n")) {
        // Java's split drops trailing empty fields, so "1\t2\t" gives two parts and is skipped
        // like any line without exactly three.
        String[] parts = line.trim().split("\t");
        if (parts.length == 3) {
          try {
            // "1.5\t3.25\tv1" gives phrase "v1" starting at 1500 ms and ending at 3250 ms.
            Phrase phrase = new Phrase(parts[2].trim(), toMillis(parts[0]));
            phrase.setEndTime(toMillis(parts[1]));
            timings.add(phrase);
          } catch (NumberFormatException e) {
            // not a timing line
          }
        }
      }
    }
  }

  private static int toMillis(String seconds) {
    // Rounds to the nearest millisecond: 0.0016 s is 1.6 ms and becomes 2. The long from
    // Math.round is narrowed to int.
    return (int) Math.round(Double.parseDouble(seconds.trim()) * 1000.0);
  }

  /**
   * The player whose audio the reader has started playing.
   */
  public void setCurrentPlaylist(ActionListener player) {
    currentPlaylist = player;
  }
}
