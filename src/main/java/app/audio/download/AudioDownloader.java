package app.audio.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import access.IntroPage;
import app.access.MediaFileManager;

import app.bible.navigation.Book;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.BookModel;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Phrase;

import app.access.AccessApp;
import app.fragments.BaseFragment;
import app.common.Database;

import media.ContentSource;
import app.model.DialogAction;
import app.common.MediaFile;
import app.model.ProgressMode;
import app.common.ChapterFilter;

import app.media.DialogHost;
import app.media.DialogListener;
import app.media.DialogListeners;
import app.media.AlertDialog;

import encoder.EncoderOptions;

import fetch.UrlFetcher;

import callback.UrlCallback;

import json.JsonArray;
import json.JsonMessage;
import json.JsonParser;

import video.VideoRecording;

import format.Bookmark;

import recording.AudioRecording;
import recording.BaseDownloader;

import storage.AudioSaver;
import storage.PathUtils;

import util.Clock;
import util.DownloadJob;
import util.DownloadStatus;
import util.FileUtils;
import util.Translator;
import util.StringUtils;
import util.TaskList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads audio recordings.
 */
public class AudioDownloader extends BaseDownloader
{
  private PlaybackListener listener;
  private DownloadManager downloadManager;
  private final Context context;
  private final TaskList queue;
  private DownloadMonitor monitor;
  private SQLiteDatabase database;
  private long minFileSize = 512;
  private boolean initialized = false;
  private final DownloadStorage storage;

  /**
   * Create an instance of the downloader class.
   */
  public AudioDownloader(Context context, BibleNavigator bibleNav, MediaFileManager fileMgr, DownloadStorage storage)
  {
    super(bibleNav, fileMgr);
    this.context = context;
    this.storage = storage;
    this.queue = new TaskList();
  }

  /**
   * Create the database table if it does not exist.
   */
  private void createTableIfMissing(SQLiteDatabase db)
  {
    // Only the missing table is created; columns added later come from upgradeDatabase.
    if (!IntroPage.hasTable(db, "audio_downloads"))
    {
      db.execSQL(getCreateTableSql());
    }
  }

  /**
   * Add a filesize column to the database table.
   */
  private void addFilesizeColumn(SQLiteDatabase db)
  {
    boolean cols = false;

    // Check if the table already has the field.
    if (IntroPage.hasTable(db, "audio_downloads"))
    {
      Cursor cursor = db.rawQuery("PRAGMA table_info(audio_downloads);", null);

      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
          if ("filesize".equals(columnName))
          {
            cols = true;
            break;
          }
        }
        cursor.close();
      }

      // Add the filesize column to the table.
      if (!cols)
      {
        Log.i("AB-Media", "Adding filesize column to audio files database");
        // Existing rows get 0 as their file size from the default.
        db.execSQL("ALTER TABLE audio_downloads ADD COLUMN filesize INTEGER DEFAULT 0;");
      }
    }
  }

  /**
   * Upgrade the database as necessary. Do not call directly. This is called
   * from getDatabase() to upgrade the database table as necessary.
   *
   * @param db The database.
   */
  private void upgradeDatabase(SQLiteDatabase db)
  {
    addFilesizeColumn(db);
  }

  /**
   * Get the SQL statement that creates the audio downloads table.
   */
  private String getCreateTableSql()
  {
    // The filesize column is part of the create statement, so addFilesizeColumn leaves newly
    // created tables unchanged.
    return "CREATE TABLE audio_downloads (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, chapter INTEGER, voice TEXT, filename TEXT, location TEXT, date DATETIME,filesize INTEGER DEFAULT 0);";
  }

  /**
   * Delete database rows with the specified IDs.
   */
  public static void deleteRowsById(SQLiteDatabase db, List<Integer> ids)
  {
    final int chunkSize = 20;

    for (int pos = 0; pos < ids.size(); pos += chunkSize)
    {
      // subList is a view into ids, so the caller must not change ids while this runs.
      List<Integer> chunk = ids.subList(pos, Math.min(pos + chunkSize, ids.size()));

      // Build SQL.
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < chunk.size(); i++)
      {
        if (builder.length() > 0)
        {
          builder.append(",");
        }
        builder.append("?");
      }
      String sql = "DELETE FROM audio_downloads WHERE id IN (" + builder + ")";

      db.beginTransaction();
      try
      {
        try (SQLiteStatement stmt = db.compileStatement(sql))
        {
          for (int i = 0; i < chunk.size(); i++)
          {
            // SQLite parameter indexes start at 1.
            stmt.bindLong(i + 1, chunk.get(i));
          }
          stmt.executeUpdateDelete();
        }
        // Each chunk commits on its own, so an exception part way leaves earlier chunks deleted.
        db.setTransactionSuccessful();
        Log.d("AB-Media", chunk.size() + " rows deleted.");
      }
      finally
      {
        db.endTransaction();
      }
    }
  }

  /**
   * Dequeue the download task.
   */
  private void dequeue(DownloadJob task)
  {
    // Marking the URL finished lets startDownload accept the same URL again later.
    queue.remove(task);
    getAppHost().markFinished(task.getUrl());
    // The monitor polls only while there is something to watch, so it stops with the last task.
    if (queue.isEmpty())
    {
      stopMonitor();
    }
  }

  /**
   * Build the download manager request for a task.
   */
  private DownloadManager.Request buildRequest(Uri uri, String fileURL, DownloadJob task)
  {
    DownloadManager.Request request = new DownloadManager.Request(uri);
    request.setDestinationUri(Uri.parse(fileURL));
    request.setTitle(getDownloadMessage(task));
    request.setDescription(getAppLabel());
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    // The .nomedia file is created in the destination folder before the download starts, when the
    // config has this feature.
    if (getNavigator().getContext().getAppConfig().getBoolean("audio-no-media-file"))
    {
      createNoMediaFile(new File(Uri.parse(fileURL).getPath()).getParent());
    }
    return request;
  }

  /**
   * Create a .nomedia file in the folder if there is none yet.
   */
  private void createNoMediaFile(String folder)
  {
    String path = PathUtils.join(folder, ".nomedia");
    if (!FileUtils.fileExists(path))
    {
      FileUtils.createFile(path);
    }
  }

  /**
   * Start downloading the next item in the download queue.
   */
  private void downloadNext()
  {
    DownloadJob task = peekQueue();
    if (task != null)
    {
      Log.i("AB-Media", "*** DOWNLOAD MEDIA FILE: " + describeItem(task) + " ***");

      // Ensure the download path is known.
      ContentSource media = resolveMedia(task);
      // Only DOWNLOAD and FCBH sources are handled; any other type leaves the task at the head of
      // the queue without starting it.
      switch (media.getSourceType())
      {
        case DOWNLOAD:
          String path = resolveFilePath(media, task.getTitle());
          task.setPath(path);
          startDownload(task);
          break;
        case FCBH:
          // Despite its name, needsUrlRefresh is true when the expirable URL still lacks an expiry
          // parameter, and then the task's current URL is used directly; otherwise a fresh URL is
          // fetched first.
          if (needsUrlRefresh(task))
          {
            startDownload(task);
          }
          else
          {
            fetchAndDownload((AudioRecording)task);
          }
          break;
      }
    }
  }

  /**
   * Get the first task in the queue.
   */
  private DownloadJob peekQueue()
  {
    return !queue.isEmpty() ? queue.get(0) : null;
  }

  /**
   * Get the queue.
   */
  public TaskList getQueue()
  {
    return queue;
  }

  /**
   * Enqueue a download task.
   */
  public void enqueueItem(DownloadJob task, PlaybackListener listener)
  {
    queue.add(task);
    setListener(listener);
    startMonitor(listener);
    // Only the first queued item starts a download; later items start from downloadNext after the
    // previous one completes.
    if (queue.size() == 1)
    {
      downloadNext();
    }
  }

  /**
   * Resume the download queue.
   */
  public void resumeQueue(TaskList downloads, PlaybackListener listener)
  {
    int existingItems = queue.size();
    // existingItems is read before the replace so a queue that was already running is not started
    // a second time.
    queue.replaceWith(downloads);
    setListener(listener);
    startMonitor(listener);
    // If items were already queued, the download in progress carries on and the new queue is
    // worked through after it.
    if (existingItems == 0)
    {
      downloadNext();
    }
  }

  /**
   * Start the download.
   */
  private void startDownload(DownloadJob task)
  {
    String downloadURL = task.getUrl();
    if (StringUtils.isNotEmpty(downloadURL))
    {
      // The in-progress mark on the app host keeps the same URL from being sent to the download
      // manager twice; a duplicate is silently ignored and stays queued.
      if (!getAppHost().isInProgress(downloadURL))
      {
        getAppHost().markInProgress(downloadURL);

        String filePath = getStoragePath(task);
        String title = task.getTitle();
        String fileURL = "file://" + filePath + "/" + title; // This is the URL of the downloaded file
        Log.i("AB-Media", "Download file: " + title);
        Log.i("AB-Media", "Download URL: " + downloadURL);

        DownloadManager.Request request = buildRequest(Uri.parse(downloadURL), fileURL, task);
        try
        {
          long downloadId = enqueue2(request);
          // The start time set below is the base for both the pending and the paused 10 second
          // timeouts.
          getTracker().setTrackedId(downloadId);
          task.setDownloadId(downloadId);
          task.setStatus(DownloadStatus.DOWNLOADING);
          task.setStartTime(System.currentTimeMillis());
        }
        catch (SecurityException ex)
        {
          notifyPermissionDenied(task, ex);
        }
      }
    }
  }

  /**
   * Notify the playback listener that permissions were denied.
   */
  private void notifyPermissionDenied(DownloadJob task, SecurityException ex)
  {
    Log.e("AB-Media", "ERROR: Permission denied to download file: " + task.getUrl(), ex);
    clearQueue();
    if (listener != null)
    {
      // 2100 is set only when a listener exists to receive it.
      task.setErrorCode(2100); // Permission denied
      listener.onFailed(task);
    }
  }

  /**
   * Create the progress dialog for a download, with a cancel action.
   */
  public AlertDialog createProgressDialog(DownloadJob task)
  {
    String title = getDownloadTitle(task);
    String message = getDownloadMessage(task);
    AlertDialog dialog = new AlertDialog(title, message);
    dialog.setMode(ProgressMode.DETERMINATE);
    dialog.setButtons(EnumSet.of(DialogAction.CANCEL));
    dialog.setListener(new DialogListener()
    {
      @Override
      public void onValueChanged(DialogHost host, int value, boolean fromUser)
      {
        DialogListeners.onValueChanged(this, host, value, fromUser);
      }

      @Override
      public void onAction(DialogHost host, DialogAction action)
      {
        if (action == DialogAction.CANCEL)
        {
          cancel(task);
        }
      }
    });
    return dialog;
  }

  /**
   * Cancel the task. If it is downloading, remove it from the download manager.
   */
  public void cancel(DownloadJob task)
  {
    if (task.isDownloading())
    {
      // The download manager entry is removed only for a running download; the status and queue
      // are updated either way.
      getDownloadManager().remove(task.getDownloadId());
    }
    task.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
    dequeue(task);
    // The listener is copied to a local so a concurrent setListener cannot turn it null between
    // the check and the call.
    PlaybackListener current = listener;
    if (current != null)
    {
      current.onCancelled(task);
    }
  }

  /**
   * Set new listener for the download.
   */
  public void setListener(PlaybackListener listener)
  {
    this.listener = listener;
  }

  /**
   * Get the download manager.
   */
  public DownloadManager getDownloadManager()
  {
    // Returns null when there is no context, and callers such as cancel would then fail.
    if (downloadManager == null && context != null)
    {
      downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    return downloadManager;
  }

  /**
   * Get the context.
   */
  private Context getContext()
  {
    return context;
  }

  /**
   * Get the app host.
   */
  private AccessApp getAppHost()
  {
    // Assumes the application context is an AppHost; otherwise this throws ClassCastException.
    return (AccessApp)context.getApplicationContext();
  }

  /**
   * Start monitoring the download manager to get download progress.
   */
  public void startMonitor(PlaybackListener listener)
  {
    DownloadMonitor current = monitor;
    if (current == null)
    {
      // A new monitor keeps the listener it was built with; an existing one is switched to the new
      // listener.
      monitor = new DownloadMonitor(getDownloadManager(), listener);
    }
    else
    {
      current.setListener(listener);
    }
    if (!monitor.isRunning())
    {
      monitor.start2();
    }
  }

  /**
   * Stop monitoring the download manager to get download progress.
   */
  public void stopMonitor()
  {
    DownloadMonitor current = this.monitor;
    if (current != null)
    {
      current.stop();
    }
  }

  /**
   * Polls the download manager for the progress of the queued tasks.
   */
  public class DownloadMonitor implements Runnable
  {
    private final DownloadManager manager;
    private boolean running = false;
    private volatile Thread worker;
    private PlaybackListener listener;
    private long lastProgressTime = 0L; // Time of last received progress update.

    /**
     * Create a new instance of the Runnable class, which is used for
     * monitoring download progress from the DownloadManager.
     */
    public DownloadMonitor(DownloadManager manager, PlaybackListener listener)
    {
      this.manager = manager;
      this.listener = listener;
    }

    /**
     * Return true if the Runnable is running.
     */
    public boolean isRunning()
    {
      return running;
    }

    /**
     * Set the listener for download events.
     */
    public void setListener(PlaybackListener listener)
    {
      this.listener = listener;
    }

    /**
     * Start this runnable.
     */
    public void start2()
    {
      // The flag is set before the thread starts so a second call cannot start a second polling
      // thread.
      if (!running)
      {
        running = true;
        worker = new Thread(this);
        worker.start();
      }
    }

    /**
     * Stop this runnable.
     */
    public void stop()
    {
      running = false;
    }

    /**
     * Run on a free worker thread to avoid blocking the main thread.
     */
    @Override
    public void run()
    {
      // running is a plain field written from other threads, so stop() may not be seen here at
      // once.
      while (running && worker == Thread.currentThread())
      {
        final DownloadManager.Query q = new DownloadManager.Query();
        // An empty query returns every download the manager knows about, including ones from
        // earlier sessions; rows are matched to queued tasks by ID below.
        Cursor c = manager.query(q);
        if (c != null)
        {
          while (c.moveToNext())
          {
            long dmId = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            DownloadJob dmTask = queue.findById(dmId);
            if (dmTask != null)
            {
              int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
              switch (status)
              {
                case DownloadManager.STATUS_PENDING: // The download is waiting to start.
                  Log.i("AB-Media", "Download pending: " + dmTask.getTitle());

                  // Fail the download if the wait ran too long.
                  if (System.currentTimeMillis() - dmTask.getStartTime() > 10 * 1000L)
                  {
                    dmTask.setErrorCode(2000); // Timed out
                    dmTask.setErrorMessage("Timed out");
                    notifyFailed(dmTask);
                  }
                  break;
                case DownloadManager.STATUS_RUNNING: // The download is currently running.
                case DownloadManager.STATUS_PAUSED:  // The download is waiting to retry or resume.
                  int downloaded = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                  int total = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                  // Skipping here with continue also skips the lastProgressTime update at the end
                  // of the switch, so a task with unknown size never refreshes the shared progress
                  // clock.
                  if (total <= 0) // Value could be -1 in the event of an error, a paused download, etc.
                  {
                    continue;
                  }
                  // Widening downloaded to long before multiplying avoids int overflow on files
                  // above about 21 MB; e.g. 30,000,000 of 60,000,000 bytes gives 3,000,000,000 /
                  // 60,000,000 = 50.
                  int fileProgress = (int)((long)downloaded * 100 / total);
                  if (dmTask.getProgress() == fileProgress)
                  {
                    // Monitor the 'paused' status for timeouts.
                    if (status == DownloadManager.STATUS_PAUSED)
                    {
                      // lastProgressTime is shared by every task the monitor tracks, so progress
                      // on any task restarts this 10 second window; taking the max with the task's
                      // start time keeps a freshly started task from timing out on an old value.
                      lastProgressTime = Math.max(dmTask.getStartTime(), lastProgressTime);
                      if ((System.currentTimeMillis() - lastProgressTime) > 10 * 1000L)
                      {
                        dmTask.setErrorCode(2000); // Timed out
                        dmTask.setErrorMessage("Timed out");
                        notifyFailed(dmTask);
                      }
                    }
                    // continue leaves lastProgressTime unchanged, so a download whose percentage
                    // stays the same keeps aging toward the 10 second pause timeout.
                    continue;
                  }

                  // File progress notification.
                  dmTask.setProgress(fileProgress);
                  notifyProgress(dmTask);
                  break;
                case DownloadManager.STATUS_SUCCESSFUL: // The download was completed.
                  Log.i("AB-Media", "Download successful: " + dmTask.getTitle());
                  dmTask.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
                  dmTask.setProgress(100);
                  completeDownload(dmTask);
                  // Starting the next item from the monitor thread means downloadNext runs off the
                  // main thread whenever the queue advances after a success.
                  downloadNext();
                  // continue skips the lastProgressTime update; completeDownload has already
                  // dequeued this task.
                  continue;
                case DownloadManager.STATUS_FAILED:
                  dmTask.setStatus(DownloadStatus.DOWNLOAD_FAILED);
                  int dmError = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                  String message = MediaFileManager.getErrorMessage(dmError);
                  dmTask.setErrorMessage(message);
                  dmTask.setErrorCode(mapErrorCode(dmError));
                  Log.i("AB-Media", "Download failed: " + dmTask.getTitle() + " [" + message + "]");
                  notifyFailed(dmTask);
                  // The failure clears the queue in notifyFailed, so later rows in this cursor no
                  // longer match any task.
                  continue;
                default:
                  continue;
              }
              // Reached only through break, that is after a pending check or a changed percentage,
              // so only those cases reset the shared progress clock.
              lastProgressTime = System.currentTimeMillis();
            }
          }
          c.close();
        }

        // To reduce CPU usage, wait several milliseconds between status checks.
        try
        {
          // With a 250 ms poll, the 10 second timeouts fire within about a quarter second of the
          // limit.
          Thread.sleep(250L);
        }
        catch (InterruptedException ex)
        {
          // Re-setting the interrupt flag before leaving lets the owner of the thread still see
          // the interrupt; running stays true in this case.
          Thread.currentThread().interrupt(); // Preserve interrupt status.
          break;
        }
      }
    }

    /**
     * Notify listener of download progress.
     */
    private void notifyProgress(DownloadJob task)
    {
      Log.d("AB-Media", "Download progress: " + task.getTitle() + " - " + task.getProgress() + "%");
      PlaybackListener current = listener;
      if (current != null)
      {
        current.onProgress(task);
      }
    }

    /**
     * Notify listener that the download has failed.
     */
    private void notifyFailed(DownloadJob task)
    {
      Log.i("AB-Media", "Download failed: " + task.getTitle());
      Log.i("AB-Media", "Download failure: " + task.getFailureReason());
      // Any failure cancels all queued items, not just this one.
      clearQueue();
      PlaybackListener current = listener;
      if (current != null)
      {
        current.onFailed(task);
      }
    }

    /**
     * Finish a successful download: check the file size, store the file's
     * info and notify the listener.
     */
    private void completeDownload(DownloadJob task)
    {
      // The task is dequeued before checking the file so a too-small download does not stay in the
      // queue; if it was the last one this also stops the monitor.
      dequeue(task);
      String fullPath = getFullFilePath(task);
      long fileSize = FileUtils.getSize(fullPath);
      // Files under minFileSize (512 bytes) are treated as failed and deleted, and the user is
      // asked to check the connection.
      if (fileSize < getMinFileSize())
      {
        Log.e("AB-Media", "Downloaded file too small: " + task.getTitle());
        Log.e("AB-Media", "Deleted file: " + task.getTitle());
        task.setErrorMessage(getLocalizedString("Audio_Check_Connection"));
        FileUtils.delete(fullPath);
        notifyFailed(task);
      }
      else
      {
        // Move the file to the MediaStore if needed.
        if (MediaFileManager.isMp3(fullPath))
        {
          Log.i("AB-Media", "Moving downloaded file to MediaStore: " + task.getTitle());
          Uri mediaStoreUri = getMediaStore().moveToMediaStore(fullPath, getMediaSource(task));
          // After the move the file lives in the MediaStore, so the stored location becomes the
          // path resolved from the returned URI rather than the original download path.
          fullPath = PathUtils.getPath(getContext(), mediaStoreUri);
        }
        else
        {
          Log.i("AB-Media", "Downloaded file will not be moved to the MediaStore: " + task.getTitle());
          Log.i("AB-Media", "Keep downloaded file in app-specific data folder: " + FileUtils.getParent(fullPath));
        }

        // Save information in the database if this was an audio file.
        if (task instanceof AudioRecording)
        {
          AudioRecording recording = (AudioRecording)task;
          MediaFile taskInfo = recording.getMediaFile();
          taskInfo.setLocation(fullPath);
          taskInfo.setSize(fileSize);
          taskInfo.setDownloaded(true);
          ChapterRequest chapterInfo = getChapterRequest(recording);
          saveToDatabase(chapterInfo, taskInfo);
        }

        // Invoke listener.
        PlaybackListener current = listener;
        if (current != null)
        {
          current.onComplete(task);
        }
      }
    }
  }

  /**
   * Clear the queue.
   */
  private void clearQueue()
  {
    // Only expirable URLs are marked finished here; other in-progress marks stay set.
    for (int i = 0; i < queue.size(); i++)
    {
      DownloadJob task = queue.get(i);
      if (task.isUrlExpirable())
      {
        getAppHost().markFinished(task.getUrl());
      }
    }
    queue.clear();
    stopMonitor();
  }

  /**
   * Get the app's label.
   */
  private String getAppLabel()
  {
    ApplicationInfo applicationInfo = getContext().getApplicationInfo();
    return getContext().getPackageManager().getApplicationLabel(applicationInfo).toString();
  }

  /**
   * Map a download manager error code to the task's error code. Unknown codes map to 0.
   */
  private int mapErrorCode(int downloadManagerErrorCode)
  {
    // Download manager error codes are passed through unchanged; HTTP status codes and any other
    // value become 0.
    return switch (downloadManagerErrorCode)
    {
      case DownloadManager.ERROR_UNKNOWN -> DownloadManager.ERROR_UNKNOWN;
      case DownloadManager.ERROR_FILE_ERROR -> DownloadManager.ERROR_FILE_ERROR;
      case DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
      case DownloadManager.ERROR_HTTP_DATA_ERROR -> DownloadManager.ERROR_HTTP_DATA_ERROR;
      case DownloadManager.ERROR_TOO_MANY_REDIRECTS -> DownloadManager.ERROR_TOO_MANY_REDIRECTS;
      case DownloadManager.ERROR_INSUFFICIENT_SPACE -> DownloadManager.ERROR_INSUFFICIENT_SPACE;
      case DownloadManager.ERROR_DEVICE_NOT_FOUND -> DownloadManager.ERROR_DEVICE_NOT_FOUND;
      case DownloadManager.ERROR_CANNOT_RESUME -> DownloadManager.ERROR_CANNOT_RESUME;
      case DownloadManager.ERROR_FILE_ALREADY_EXISTS -> DownloadManager.ERROR_FILE_ALREADY_EXISTS;
      default -> 0;
    };
  }

  /**
   * Indicates whether the task's expirable URL can be used as it is.
   */
  private boolean needsUrlRefresh(DownloadJob task)
  {
    // True while the expirable URL has no "Expires=" parameter.
    return task.isUrlExpirable() && !isExpired(task.getUrl());
  }

  /**
   * Get download ID for querying the download manager.
   */
  private long enqueue2(DownloadManager.Request request)
  {
    return getDownloadManager().enqueue(request);
  }

  /**
   * Convert the recording to a data structure that is easier to process.
   */
  private PageFormat buildTaskInfo(AudioRecording recording)
  {
    ContentSource media = resolveMedia(recording);
    return new PageFormat(recording.getBookModel(), media, recording.getMediaFile());
  }

  /**
   * Build the chapter request for a recording.
   */
  private ChapterRequest getChapterRequest(AudioRecording recording)
  {
    return new ChapterRequest(recording.getBook().getId(), recording.getBookModel().getLabel(), recording.getChapter());
  }

  /**
   * Get the content source for the recording.
   */
  private ContentSource resolveMedia(DownloadJob task)
  {
    return getNavigator().getContext().getMedia().getMediaSource(task.getMediaId());
  }

  /**
   * Get a description of the item being downloaded, for logging purposes.
   */
  private String describeItem(DownloadJob task)
  {
    String description;

    if (task instanceof AudioRecording)
    {
      AudioRecording recording = (AudioRecording)task;
      description = recording.getBook().getId() + "|" + recording.getBookModel().getLabel() + "." + recording.getChapter();
    }
    else
    {
      description = task.getTitle();
    }

    return description;
  }

  /**
   * Get the download storage.
   */
  private DownloadStorage getFileManager()
  {
    return storage;
  }

  /**
   * Get file location.
   */
  private String getStoragePath(DownloadJob task)
  {
    ContentSource media = resolveMedia(task);
    String filePath = getFileManager().getDownloadFolder(media);
    FileUtils.createDirectory(filePath); // Ensure the path exists.
    return filePath;
  }

  /**
   * Get the full path of the task's downloaded file.
   */
  private String getFullFilePath(DownloadJob task)
  {
    return PathUtils.join(getStoragePath(task), task.getTitle());
  }

  /**
   * Format a date for the database.
   */
  private String formatDate(Date date)
  {
    return Bookmark.getDateFormat().format(date);
  }

  /**
   * Get download info from the database.
   */
  public LocalAudio findLocalAudio(ChapterRequest chapterInfo)
  {
    LocalAudio localAudio = null;
    try
    {
      // Open the database.
      SQLiteDatabase db = getDatabase();
      if (db != null)
      {
        // Check if the file downloads table has been initialized.
        if (IntroPage.hasTable(db, "audio_downloads"))
        {
          // Get download info for this section.
          String query = "SELECT * FROM audio_downloads " +
              "WHERE bc = ?" +
              " AND book = ?" +
              " AND chapter = ?";
          Cursor cursor = db.rawQuery(query, new String[] {
              String.valueOf(chapterInfo.getCollectionId()),
              String.valueOf(chapterInfo.getBookId()),
              String.valueOf(chapterInfo.getChapter()) });

          String chapterTitle = chapterInfo.getShareRef();
          // Only the first matching row is used if a chapter was saved more than once.
          if (cursor.getCount() > 0)
          {
            // A file exists in the database. Check if it still exists on the
            // device. The user may have deleted it from the file browser.
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
            cursor.close();
            Log.i("AB-Media", "Audio download found in database: " + chapterTitle + " - " + name + ", " + location);

            if (fileExists(name, location))
            {
              // Return download details.
              localAudio = new LocalAudio(name, location);
              Log.i("AB-Media", "Audio file found on device: " + name);
            }
            else
            {
              // Return an empty result and delete the entry from the database.
              Log.i("AB-Media", "Audio file not found on device. It might have been deleted: " + name);
              // The stale row is removed so later lookups for this chapter skip the file check.
              deleteFromDatabase(chapterInfo);
            }
          }
          else
          {
            // No files were found in the database for this chapter.
            Log.i("AB-Media", "Audio download not found in database: " + chapterTitle);
            cursor.close();
          }
        }
        else
        {
          Log.i("AB-Media", "Audio downloads database table not found");
        }
      }
    }
    catch (Exception ex)
    {
      // Errors are logged and reported as not found, returning null.
      Log.e("AB-Media", "Failed to read audio downloads database: " + ((ex.getMessage() != null ? ex.getMessage(): "")));
    }
    return localAudio;
  }

  /**
   * Check if the file exists on the device.
   *
   * @param name     The local file name
   * @param location The local file location
   * @return True if the file exists; otherwise false
   */
  public boolean fileExists(String name, String location)
  {
    return getFileManager().fileExists(name, location);
  }

  /**
   * Get the path of a media file.
   *
   * @param mediaUrl The URL of the file being fetched.
   */
  @Override
  public String getFilePath(String mediaUrl)
  {
    return PathUtils.resolvePath(getContext(), mediaUrl, "audio");
  }

  /**
   * Build the path where a downloaded file should be saved, given information
   * about that file.
   *
   * @param bookModel     Information about the book
   * @param contentSource The media source
   * @param fileName      The base name of the file
   * @return Full path of the file on the device
   */
  @Override
  public String buildFilePath(BookModel bookModel, ContentSource contentSource, String fileName)
  {
    MediaFile mediaFile = new MediaFile();
    mediaFile.setFileType(contentSource.getFileType());
    mediaFile.setFilename(fileName);
    PageFormat pageFormat = new PageFormat(bookModel, contentSource, mediaFile);
    return storage.getDownloadPath(pageFormat);
  }

  /**
   * Insert file information into the database.
   *
   * @param chapterInfo Information about the chapter in question, such as the book
   *                    name and chapter number.
   * @param taskInfo    Information about file being inserted into the database
   */
  public void saveToDatabase(ChapterRequest chapterInfo, MediaFile taskInfo)
  {
    String fileName = taskInfo.getFileName();
    String location = taskInfo.getLocation();

    // Get the file size if not already set.
    if (!taskInfo.hasSize())
    {
      // Reads the size from the location when the media file has none.
      taskInfo.setSize(FileUtils.getSize(location));
    }

    Log.i("AB-Media", "Saving to audio downloads database: " + fileName + ", " + location + " (" + StringUtils.formatSize(taskInfo.getSize()) + ")");

    try
    {
      SQLiteDatabase db = getDatabase();
      if (db != null)
      {
        // Ensure the audio downloads table exists.
        createTableIfMissing(db);

        // Insert DB values.
        ContentValues values = new ContentValues();
        values.put("bc", chapterInfo.getCollectionId());
        values.put("book", chapterInfo.getBookId());
        values.put("chapter", chapterInfo.getChapter());
        values.put("filename", fileName);
        values.put("location", location);
        values.put("date", formatDate(Clock.now()));
        values.put("filesize", taskInfo.getSize());
        // This is a plain insert, so saving the same chapter again adds another row.
        db.insert("audio_downloads", null, values);
      }
    }
    catch (Exception ex)
    {
      Log.e("AB-Media", "Failed to save to audio downloads database: " + ((ex.getMessage() != null ? ex.getMessage(): "")));
    }
  }

  /**
   * Sync the download info of the chapters with the database and the files
   * on the device. This is done only once.
   */
  public void syncDatabase()
  {
    // Ensure the database is initialized only once.
    if (!initialized)
    {
      BibleNavigator navigator = getNavigator();

      // Get the list of audio downloads that were saved in the database,
      // and delete entries for files that were deleted from outside the
      // app by the user.
      try
      {
        SQLiteDatabase db = getDatabase();
        if (db != null)
        {
          if (IntroPage.hasTable(db, "audio_downloads"))
          {
            // Load all audio downloads from the database.
            Cursor cursor = db.rawQuery("SELECT * FROM audio_downloads", null);
            List<Integer> idsForDeletion = new ArrayList<>();
            if (cursor.getCount() > 0)
            {
              cursor.moveToFirst();
              do
              {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String bookCode = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                String bookName = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                // The chapter is read as text and parsed, so a value that does not parse depends
                // on StringUtils.parseInt.
                String bookChapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));

                // File existence is checked for every row, even when the book or chapter is no
                // longer in the navigator, so orphaned rows for missing files are still removed.
                boolean deleted = !fileExists(fileName, location);
                Book book = navigator.getBookByCode(bookCode);
                BookModel bookModel = book != null ? book.findBookModel(bookName) : null;
                if (bookModel != null)
                {
                  AudioInfo chapterInfo = bookModel.getChapter(StringUtils.toInt(bookChapter));
                  if (chapterInfo != null)
                  {
                    MediaFile taskInfo = chapterInfo.getAudioFile();
                    if (deleted)
                    {
                      // The file doesn't exist. Un-initialize the audio recording's fields.
                      taskInfo.setDownloaded(false);
                      taskInfo.setLocation(null);
                      taskInfo.reset();
                    }
                    else
                    {
                      // The file exists. Initialize the audio recording fields with its info.
                      taskInfo.setDownloaded(true);
                      taskInfo.setFilename(fileName);
                      taskInfo.setLocation(location);
                      taskInfo.setSize(fileSize);
                      taskInfo.setDate(date);
                    }
                  }
                }

                // Flag an entry for deletion from the download database
                // if the file does not exist. The file may have been
                // deleted from outside the app.
                if (deleted)
                {
                  idsForDeletion.add(rowId);
                }

              } while (cursor.moveToNext());
            }
            cursor.close();
            // Rows are deleted after the cursor is closed so the delete does not run while the
            // cursor is open.
            deleteRowsById(db, idsForDeletion);
          }
          else
          {
            Log.i("AB-Media", "Audio downloads database table not found");
          }
        }
      }
      catch (Exception ex)
      {
        Log.e("AB-Media", "Failed to read audio downloads database: " + ((ex.getMessage() != null ? ex.getMessage(): "")));
      }

      // Mark chapters whose audio comes from the app's assets as downloaded.
      List<Book> books = navigator.getBooks();
      for (Book book : books)
      {
        for (BookModel bookModel : book.getBookModels())
        {
          List<AudioInfo> chapters = bookModel.getChapters();
          for (AudioInfo chapter : chapters)
          {
            MediaFile taskInfo = chapter.getAudioFile();
            ContentSource media = navigator.getContext().getMedia().getMediaSource(taskInfo.getSource());
            // Chapters served from bundled assets count as downloaded even with no database row.
            if (media != null && media.getSourceType() == ChapterFilter.ASSETS)
            {
              taskInfo.setDownloaded(true);
            }
          }
        }
      }

      this.initialized = true;
    }
  }

  /**
   * Delete a local copy of a file from the device's storage location. The
   * file should have been downloaded using this audio downloader class. This
   * also deletes the download info from the app's database.
   *
   * @param taskInfo    The info about the file being played
   * @param chapterInfo Information about the chapter in question, such as book name
   *                    and chapter number
   */
  public boolean deleteFile(MediaFile taskInfo, ChapterRequest chapterInfo)
  {
    boolean success = verifyDownload(taskInfo, chapterInfo);
    if (success)
    {
      String location = taskInfo.getLocation();
      if (location.startsWith("content://"))
      {
        // Handle MediaStore URI deletion.
        Uri uri = Uri.parse(location);
        ContentResolver resolver = getContext().getContentResolver();
        try
        {
          int rowsDeleted = resolver.delete(uri, null, null);
          if (rowsDeleted > 0)
          {
            Log.i("AB-Media", "Deleted file from MediaStore: " + location);
          }
          else
          {
            Log.d("AB-Media", "No rows were deleted from MediaStore");
          }
          // Zero deleted rows still counts as success, so the database entry is removed either
          // way.
          success = true;
        }
        catch (SecurityException ex)
        {
          Log.e("AB-Media", "Failed to delete file from MediaStore: " + ex.getMessage());
          success = false;
        }
      }
      else
      {
        // Handle normal file deletion.
        success = FileUtils.delete(location);
        if (success)
        {
          Log.i("AB-Media", "Deleted file from device: " + location);
        }
        else
        {
          Log.e("AB-Media", "Failed to delete file from device: " + location);
        }
      }

      // Undo flags and delete the entry from the database.
      if (success)
      {
        deleteFromDatabase(chapterInfo);
        taskInfo.setDownloaded(false);
        taskInfo.setLocation("");
      }
    }

    return success;
  }

  /**
   * Delete a chapter from the app's database.
   */
  public void deleteFromDatabase(ChapterRequest chapterInfo)
  {
    try
    {
      // Open the database.
      SQLiteDatabase db = getDatabase();

      // Proceed if the table exists.
      if (db != null && IntroPage.hasTable(db, "audio_downloads"))
      {
        String query = "DELETE FROM audio_downloads " +
            "WHERE bc = ?" +
            " AND book = ?" +
            " AND chapter = ?";
        // The chapter is bound as a number here but as text in findLocalAudio.
        db.execSQL(query, new Object[] {
            String.valueOf(chapterInfo.getCollectionId()),
            String.valueOf(chapterInfo.getBookId()),
            chapterInfo.getChapter() });
        Log.i("AB-Media", "Deleted from audio downloads database: " + chapterInfo.getShareRef());
      }
    }
    catch (Exception ex)
    {
      Log.e("AB-Media", "Failed to delete from audio downloads database: " + ((ex.getMessage() != null ? ex.getMessage(): "")));
    }
  }

  /**
   * Encode a chapter's audio with ffmpeg.
   *
   * @param chapterInfo  The chapter information
   * @param audioData    The source audio
   * @param sourceFile   The source file
   * @param destFile     The destination file
   * @param saveCallback The callback to invoke
   * @param deleteSource The flag passed on to the encoder options
   */
  public void convertAudio(ChapterRequest chapterInfo, AudioInfo audioData, String sourceFile, String destFile, AudioSaver.SaveCallback saveCallback, boolean deleteSource)
  {
    // Build the ffmpeg command.
    EncoderOptions options = buildEncoderOptions(audioData, chapterInfo.getVerses(), deleteSource);
    options.setInput(sourceFile);
    options.setOutput(destFile);
    options.prepare();

    // Ensure the directory exists.
    String parentDir = FileUtils.getParent(destFile);
    FileUtils.createDirectory(parentDir);

    // Encode the file.
    String cmd = options.getCommand();
    Log.i("AB-Media", "ffmpeg " + cmd);
    getAudioSaver().execute(getAppHost(), cmd, saveCallback);
  }

  /**
   * Build audio encoder options for encoding using ffmpeg.
   */
  private EncoderOptions buildEncoderOptions(AudioInfo audioInfo, String playbackSpeed, boolean overwrite)
  {
    EncoderOptions options = new EncoderOptions();
    PageTimer timings = audioInfo.getTimings();
    if (timings != null && !timings.isEmpty())
    {
      // Ensure the last timing is set to the duration.
      Phrase lastPhrase = timings.getLast();
      // An open-ended last phrase takes the audio duration as its end time so a range ending on it
      // has a valid end.
      if (!lastPhrase.hasEndTime())
      {
        long progress = audioInfo.getDuration();
        if (progress > 0)
        {
          lastPhrase.setEndTime((int)progress);
        }
      }

      // Split into start and end parts.
      List<String> speeds = StringUtils.split(playbackSpeed, '-');
      PageTimer startTiming;
      PageTimer endTiming;
      if (speeds.size() == 1)
      {
        // Start and end timings come from the same part.
        String speed = speeds.get(0);
        startTiming = timings.getRange(speed.trim());
        endTiming = startTiming;
      }
      else if (speeds.size() == 2)
      {
        // Start and end timings come from two different parts.
        String b = speeds.get(0).trim();
        String e = speeds.get(1).trim();
        startTiming = timings.getRange(b);
        endTiming = timings.getRange(e);
      }
      else
      {
        startTiming = null;
        endTiming = null;
      }

      // Set the start and end timings if they are valid.
      if (startTiming != null && endTiming != null && !startTiming.isEmpty() && !endTiming.isEmpty())
      {
        options.setName(audioInfo.getNumber() + ":" + playbackSpeed);
        options.setStartTime(startTiming.getFirst().getStartTime());
        options.setEndTime(endTiming.getLast().getEndTime());
      }
    }
    options.getOutputOptions().setOverwrite(overwrite);

    // Set the audio encoder for files that are not MP3.
    String audioExt = StringUtils.getExtension(audioInfo.getAudioFile().getFileName());
    // Non-MP3 sources are re-encoded with libmp3lame so the output is MP3.
    if (audioExt.compareToIgnoreCase("mp3") != 0)
    {
      options.getOutputOptions().setCodec("libmp3lame");
    }

    return options;
  }

  /**
   * Get the audio saver object, which is used for saving cut audio to disk.
   */
  private AudioSaver getAudioSaver()
  {
    return getAppHost().getAudioSaver();
  }

  /**
   * Get the minimum file size for valid downloads.
   */
  private long getMinFileSize()
  {
    return minFileSize;
  }

  /**
   * Get the database.
   */
  private SQLiteDatabase getDatabase()
  {
    // The database is opened once and upgraded on the first open only; every later call returns
    // the cached handle.
    if (database == null)
    {
      database = getDbHelper().getWritableDatabase();
      // Upgrading here ensures every reader and writer sees the filesize column before querying
      // it.
      upgradeDatabase(database);
    }
    return database;
  }

  /**
   * Get the database helper.
   */
  private Database getDbHelper()
  {
    return ((AccessApp)getContext()).getDatabase();
  }

  /**
   * Get the media file manager.
   */
  private MediaFileManager getMediaStore()
  {
    return (MediaFileManager)getMediaManager();
  }

  /**
   * Get the app host's current fragment, or null if there is no app host.
   */
  protected BaseFragment getTaskListener()
  {
    AccessApp host = getAppHost();
    return host != null ? host.getCurrentFragment() : null;
  }

  /**
   * Get a localized string from the resource file.
   */
  protected String getLocalizedString(String name)
  {
    return Translator.INSTANCE.translate(name);
  }

  /**
   * Get the message shown while a task is downloading.
   */
  public String getDownloadMessage(DownloadJob task)
  {
    String message;
    if (task instanceof AudioRecording)
    {
      AudioRecording recording = (AudioRecording)task;
      String text = getLocalizedString("Audio_Downloading");
      // replaceAll treats the replacement as a regex replacement, so a book name containing $ or \
      // changes the result.
      String withBook = (text == null ? "" : text).replaceAll("%book", recording.getBookModel().getPrefix());
      message = BookModel.isSingleChapter(recording.getBookModel())
          ? withBook.replaceAll(" %chapter", "")
          : withBook.replaceAll("%chapter", Integer.toString(recording.getChapter()));
    }
    else
    {
      message = getLocalizedString("Video_Downloading");
    }
    return message;
  }

  /**
   * Get the title shown while a task is downloading.
   */
  public String getDownloadTitle(DownloadJob task)
  {
    return getLocalizedString(task instanceof VideoRecording ? "Video_Download_Title" : "Audio_Download_Title");
  }

  /**
   * Check whether the URL carries an expiry parameter.
   */
  public boolean isExpired(String url)
  {
    // This checks only that the parameter is present, not the time it carries.
    return url.contains("Expires=");
  }

  /**
   * Get a source URL for a media file.
   */
  private String getMediaSource(DownloadJob task)
  {
    return getNavigator().getContext().getAudioPathSetting().getPath();
  }

  /**
   * Verify that the the specified file for the specified audio chapter exists.
   * If the file does not exist at its current location, try locating it in the
   * app's database.
   */
  public boolean verifyDownload(MediaFile taskInfo, ChapterRequest chapterInfo)
  {
    // Verify that the file exists.
    boolean fileExists = taskInfo.isDownloaded();
    if (fileExists)
    {
      // Verify that the recording's file exists on the device.
      fileExists = fileExists(taskInfo.getFileName(), taskInfo.getLocation());
      taskInfo.setDownloaded(fileExists);
      if (!fileExists)
      {
        Log.i("AB-Media", "Audio file no longer available. It may have been deleted.");
        deleteFromDatabase(chapterInfo);
      }
    }

    // If the audio file does not exist at its normal location, try locating it
    // in the app's database.
    if (!fileExists)
    {
      LocalAudio local = findLocalAudio(chapterInfo);
      if (local != null)
      {
        fileExists = true;
        taskInfo.setDownloaded(true);
        taskInfo.setLocation(local.getLocation());
      }
    }

    return fileExists;
  }

  /**
   * Fetch the download URL.
   */
  public void fetchDownloadUrl(AudioRecording recording, UrlCallback callback)
  {
    ContentSource media = resolveMedia(recording);
    recording.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);

    String host = media.getAddress();
    String path = media.getFolder();
    UrlFetcher fetcher = new UrlFetcher(path, host, true);
    fetcher.setKey(media.getKey());
    String mediaCode = media.getDamId();
    BookModel bookModel = recording.getBookModel();
    String bookName = bookModel.getLabel();
    int chapter = recording.getChapter();

    Log.i("AB-Media", "Fetching download URL from server: " + describeItem(recording));

    Callback urlCallback = new Callback()
    {
      @Override
      public void onResponse(Call call, Response response)
      {
        boolean success = false;

        int code = response.code();
        switch (code)
        {
          // Only a 200 response is parsed; every other code reports onUrlFailed.
          case 200 -> // OK
            success = parseBody(response, true);
          case 403 -> // Forbidden
              Log.e("AB-Media", "Permission denied for '" + mediaCode + ":" + bookName + " " + chapter + "' from server.");
          default -> Log.e("AB-Media", "Error retrieving URL for '" + mediaCode + ":" + bookName + " " + chapter + "' from server.");
        }

        // Post callback.
        if (!success && callback != null)
        {
          callback.onUrlFailed(recording);
        }
      }

      @Override
      public void onFailure(Call call, Throwable t)
      {
        Log.e("AB-Media", "Error retrieving URL for '" + mediaCode + ":" + bookName + " " + chapter + "' from server. Error: " + t.getMessage());
        if (callback != null)
        {
          callback.onUrlFailed(recording);
        }
      }

      /**
       * Unmarshall response body.
       */
      @SuppressWarnings("SameParameterValue")
      private boolean parseBody(Response<ResponseBody> response, boolean success)
      {
        boolean result = false;
        try
        {
          // response.body() can be null on some responses, which would throw here outside the
          // IOException catch.
          String json = response.body().string();
          JsonParser parser = new JsonParser();
          JsonMessage jsonMessage = parser.parse(json);
          if (jsonMessage == null)
          {
            Log.e("AB-Media", "Failed to parse JSON");
            success = false;
          }

          if (success)
          {
            JsonArray jsonData = jsonMessage.getArray("data");
            if (jsonData == null || jsonData.isEmpty())
            {
              Log.e("AB-Media", "Failed to get 'data' array of elements in JSON");
              success = false;
            }

            if (success)
            {
              // Only the first element of "data" is used.
              JsonMessage jsonItem = jsonData.get(0);
              String downloadUrl = StringUtils.trim(jsonItem.getString("path"));
              if (StringUtils.isEmpty(downloadUrl))
              {
                Log.e("AB-Media", "Failed to get 'path' property of element in JSON");
                // Returning early leaves the failure callback to onResponse.
                return false;
              }

              String newFileName = StringUtils.fileNameOf(downloadUrl);
              BaseFragment listener = getTaskListener();
              AudioInfo info = bookModel.getChapter(chapter);
              if (info != null)
              {
                MediaFile taskInfo = info.getAudioFile();
                taskInfo.setFilename(newFileName);
                taskInfo.setStreamUrl(downloadUrl);
                // listener comes from getTaskListener and is null with no current fragment.
                if (listener != null)
                {
                  listener.updateChapter(recording.getBook(), bookModel, chapter, taskInfo.getFileName());
                }
              }
              if (listener != null)
              {
                listener.refresh();
              }
              Log.i("AB-Media", "Retrieved download URL from server: " + describeItem(recording));

              // Post callback.
              if (callback != null)
              {
                callback.onUrlReady(recording);
              }
            }
          }
          result = success;
        }
        catch (IOException ex)
        {
          Log.e("AB-Media", "Exception while getting body as string: " + ex.getMessage());
          Log.e("AB-Media", Log.getStackTraceString(ex));
        }
        return result;
      }
    };

    if (getNavigator().requiresAuth(media))
    {
      fetcher.fetchAuthenticated(mediaCode, bookName, chapter, urlCallback);
    }
    else
    {
      fetcher.fetch(mediaCode, bookName, chapter, urlCallback);
    }
  }

  /**
   * Fetch the download URL of the recording from the server, then either
   * take the file as available or download it.
   */
  private void fetchAndDownload(AudioRecording recording)
  {
    fetchDownloadUrl(recording, new UrlCallback()
    {
      @Override
      public void onUrlReady(AudioRecording item)
      {
        PageFormat taskInfo = buildTaskInfo(item);
        String path = resolveDownloadPath(item, taskInfo);
        MediaFile mediaFile = item.getMediaFile();
        mediaFile.setLocation(path);
        // An empty path from storage means the file must be downloaded; otherwise it counts as
        // available at once.
        mediaFile.setDownloaded(StringUtils.isNotEmpty(path));

        // The file is available if its location could be determined.
        if (mediaFile.isDownloaded())
        {
          item.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
          dequeue(item);

          // Post callback.
          if (listener != null)
          {
            listener.onUrlReady(item);
          }

          // Continue with the next item in the queue.
          downloadNext();
        }
        else
        {
          // The outer recording is the same task passed into this callback.
          startDownload(recording);
        }
      }

      @Override
      public void onUrlFailed(AudioRecording item)
      {
        item.setStatus(DownloadStatus.DOWNLOAD_FAILED);
        // A failed URL fetch drops the whole queue.
        clearQueue();
        if (listener != null)
        {
          // 2200 is set only when a listener exists to receive it.
          item.setErrorCode(2200); // Download URL could not be retrieved
          listener.onUrlFailed(item);
        }
      }
    });
  }

  /**
   * Get the location of where to save the audio file.
   *
   * @param taskInfo   All information needed to find and display a chapter
   * @return Download path or null if the download location could not be determined.
   */
  public String resolveDownloadPath(AudioRecording recording, PageFormat taskInfo)
  {
    // Get the download path.
    String downloadPath = storage.getDownloadPath(taskInfo);

    // Store chapter info to the database once only.
    if (StringUtils.isNotEmpty(downloadPath) && !taskInfo.isSaved())
    {
      ChapterRequest chapterInfo = getChapterRequest(recording);
      recording.getMediaFile().setLocation(downloadPath);
      saveToDatabase(chapterInfo, recording.getMediaFile());
      taskInfo.setSaved(true);
    }

    return downloadPath;
  }
}
