/*
 * Lets the user browse a tree of downloadable chapter audio, select items, and queue, refresh or
 * re-download them. DownloadRepository loads the item list for a path and also builds script
 * strings that postUpdate applies to the content view on the main thread. Chapter tasks go to the
 * shared AudioDownloader, and its PlaybackListener callbacks drive item states through pending,
 * downloading and finished. onInitialize must create the repository before any other path runs.
 * commitItems reports every selection or state change to the host activity, which onAttach
 * requires to implement DownloadListener.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import app.audio.download.AudioDownloader;
import app.audio.download.PlaybackListener;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.download.DownloadItem;
import app.download.DownloadRepository;
import app.download.DownloadState;
import app.download.ItemKind;
import app.download.ItemList;
import app.platform.PermissionChecker;
import recording.AudioRecording;

import util.DownloadJob;
import util.StringUtils;
import util.TaskList;

public class DownloadFragment extends TextFragment {

  public interface DownloadListener {
    void onItemsChanged();
  }

  /**
   * Items for the path now shown; it is replaced whenever a path is loaded.
   */
  private ItemList items;
  private DownloadListener listener = null;
  private DownloadRepository repository;
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private String currentPath;

  /**
   * Loads the list before the page content so that the focus id from the repository is current,
   * and scrolls only when that id is non-empty.
   */
  private void showDownloadedItem() {
    String focusId = loadPathItems(currentPath);
    getContentView().loadContent(repository.getTitle());
    String jumpTo = StringUtils.isNotEmpty(focusId) ? focusId : null;
    if (jumpTo != null) {
      getContentView().scrollTo(jumpTo);
    }
  }

  /**
   * The chapter number is the number extracted from the item key, and it selects the chapter's
   * AudioInfo and the file name for the task.
   */
  private AudioRecording createTask(DownloadItem item) {
    BookModel model = item.getBookModel();
    int chapterNum = StringUtils.extractNumber(item.getKey());
    Book book = item.getBook();
    AudioInfo info = model.getChapter(chapterNum);
    return new AudioRecording(book, model, chapterNum, info.getAudioFile().getFileName());
  }

  /**
   * Builds tasks only for chapters of the book that are not downloaded yet, so chapters already on
   * the device are not fetched again.
   */
  private TaskList collectBookTasks(DownloadItem item) {
    TaskList queue = new TaskList();
    Book book = item.getBook();
    BookModel model = item.getBookModel();
    for (DownloadItem itr : repository.loadChapterItems(book, model)) {
      if (itr.getState() == DownloadState.NOT_DOWNLOADED_YET) {
        AudioRecording task = createTask(itr);
        queue.add(task);
      }
    }
    return queue;
  }

  // Deletes the chapter's audio file; on success the item is marked as not downloaded
  private void queueChapter(DownloadItem item, Book book, BookModel model, AudioInfo info, boolean sendUpdate) {
    ChapterRequest request = new ChapterRequest(book.getId(), model.getLabel(), info.getNumber());
    AudioDownloader downloader = getDownloader();
    if (downloader.deleteFile(info.getAudioFile(), request)) {
      item.setState(DownloadState.NOT_DOWNLOADED_YET);
      if (sendUpdate) {
        String update = repository.itemNotDownloadedScript(item);
        postUpdate(update);
      }
    }
  }

  /**
   * Each chapter is deleted without its own update, and a single update for the book row is posted
   * at the end.
   */
  private void redownloadBook(DownloadItem item) {
    Book book = items.getBook();
    BookModel model = book.findBookModel(item.getKey());
    for (DownloadItem itr : repository.loadChapterItems(book, model)) {
      if (itr.getState() == DownloadState.DOWNLOADED) {
        redownloadChapter(itr, false);
      }
    }
    postItemUpdate(item);
  }

  private void redownloadChapter(DownloadItem item, boolean sendUpdate) {
    int chapterNum = StringUtils.extractNumber(item.getKey());
    Book book = items.getBook();
    BookModel model = item.getBookModel();
    AudioInfo info = model.getChapter(chapterNum);
    queueChapter(item, book, model, info, sendUpdate);
  }

  private void loadRoot() {
    openPath(null);
  }

  /**
   * Only selected items that are not downloaded yet are queued. A chapter adds one task and a book
   * adds every missing chapter. All of them are marked pending and their indexes are sent in one
   * script, and then the selection is cleared and reported before the downloader resumes with a
   * fresh listener.
   */
  private void queueAllPending() {
    AbstractCollection<DownloadItem> children = items.getSelectedItems();
    List<Integer> indexes = new ArrayList<>();
    TaskList queue = new TaskList();
    for (DownloadItem child : children) {
      if (child.getState() == DownloadState.NOT_DOWNLOADED_YET) {
        switch (child.getKind()) {
          case CHAPTER: {
            AudioRecording task = createTask(child);
            queue.add(task);
            break;
          }
          case BOOK: {
            TaskList tasks = collectBookTasks(child);
            queue.addAll(tasks);
            break;
          }
        }
        child.setState(DownloadState.DOWNLOAD_PENDING);
        int index = items.indexOf(child);
        indexes.add(index);
      }
    }
    String update = repository.pendingItemsScript(indexes);
    postUpdate(update);
    items.clearSelection();
    commitItems();
    PlaybackListener listener = createListener();
    AudioDownloader downloader = getDownloader();
    downloader.resumeQueue(queue, listener);
  }

  /**
   * Queuing starts only when the permission check passes, and a denial shows the connection
   * message instead.
   */
  public void requestDownloadStart() {
    getPermissionChecker().check(getActivity(), new PermissionChecker.PermissionCallback() {
      @Override
      public void onResult(boolean grantedFlag) {
        if (grantedFlag) {
          queueAllPending();
        } else {
          showMessage(localize("Download_Title"), localize("Download_Check_Internet_Connection"));
        }
      }
    });
  }

  public void clearDownloads() {
    String update = repository.deselectAllScript();
    postUpdate(update);
    items.clearSelection();
  }

  /**
   * The selection is fetched before clearDownloads resets it. Only items that are already
   * downloaded are deleted, so they return to the not-downloaded state.
   */
  public void refreshDownloads() {
    AbstractCollection<DownloadItem> children = items.getSelectedItems();
    clearDownloads();
    commitItems();
    for (DownloadItem child : children) {
      if (child.getState() == DownloadState.DOWNLOADED) {
        switch (child.getKind()) {
          case CHAPTER:
            redownloadChapter(child, true);
            break;
          case BOOK:
            redownloadBook(child);
            break;
        }
      }
    }
  }

  /**
   * Linear scan of the downloader queue that matches by BookModel identity and chapter number,
   * returning the first hit or null.
   */
  private AudioRecording findActiveTask(DownloadItem item) {
    AudioRecording task = null;
    AudioDownloader downloader = getDownloader();
    TaskList queue = downloader.getQueue();
    for (int i = 0; i < queue.size(); i++) {
      AudioRecording test = (AudioRecording) queue.get(i);
      BookModel model = test.getBookModel();
      int chapter = test.getChapter();
      if (model == item.getBookModel() && chapter == item.getNumber()) {
        task = test;
        break;
      }
    }
    return task;
  }

  /**
   * For chapter lists, chapters already in the download queue are shown as pending again, so
   * reopening the page while downloads run keeps their state.
   */
  private String loadPathItems(String path) {
    items = repository.loadItems(path);
    if (items.getKind() == ItemKind.CHAPTER) {
      for (DownloadItem child : items) {
        AudioRecording task = findActiveTask(child);
        if (task != null) {
          child.setState(DownloadState.DOWNLOAD_PENDING);
        }
      }
    }
    String jumpTo = repository.getFocusId();
    return jumpTo;
  }

  public void openPath(String path) {
    currentPath = path;
    getPageHost().onPageChanged(71, path);
    showDownloadedItem();
  }

  private void toggleSelectAll() {
    if (items.hasUnselected()) {
      postAllUpdates();
    } else {
      clearDownloads();
    }
  }

  /**
   * The number in the action string is the item index. Parents are told to refresh only when every
   * item is now selected.
   */
  private void toggleCheckbox(String action) {
    int index = StringUtils.extractNumber(action);
    DownloadItem item = (DownloadItem) items.get(index);
    if (item != null && item.isSelectable()) {
      item.toggleSelected();
      boolean refreshParents = !items.hasUnselected();
      String update = repository.changeCheckboxScript(index, item.isSelected(), refreshParents);
      postUpdate(update);
    }
  }

  /**
   * A collection key is already a path. A book becomes "bookId|modelKey". Any other kind, such as
   * a chapter, does not navigate.
   */
  private void openItem(String action) {
    int index = StringUtils.extractNumber(action);
    DownloadItem item = (DownloadItem) items.get(index);
    String path;
    switch (item.getKind()) {
      case BOOK_COLLECTION:
        path = item.getKey();
        break;
      case BOOK:
        Book book = item.getBook();
        String modelName = item.getKey();
        path = book.getId() + "|" + modelName;
        break;
      default:
        return;
    }
    openPath(path);
  }

  /**
   * Posts to the main looper so that callbacks from the downloader can update the content view
   * from any thread.
   */
  private void postUpdate(String text) {
    final String finalText = text;
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        getContentView().applyUpdate(finalText);
      }
    });
  }

  /**
   * onUrlReady and onComplete both count as finished, and each failure callback shows an error
   * dialog.
   */
  private PlaybackListener createListener() {
    return new PlaybackListener() {
      @Override
      public void onUrlFailed(AudioRecording task) {
        postDownloadError(task);
      }

      @Override
      public void onUrlReady(AudioRecording task) {
        markFinished(task);
      }

      @Override
      public void onComplete(DownloadJob task) {
        markFinished(task);
      }

      @Override
      public void onProgress(DownloadJob task) {
        AudioRecording test = (AudioRecording) task;
        markDownloading(test);
      }

      @Override
      public void onFailed(DownloadJob task) {
        postDownloadError(task);
      }
    };
  }

  private void postDownloadError(final DownloadJob task) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        showDownloadError(task);
      }
    });
  }

  /**
   * Fills the %book and %chapter placeholders, adds the connection hint, and then reloads the
   * current path so stale pending or downloading states are redrawn.
   */
  private void showDownloadError(DownloadJob task) {
    AudioRecording test = (AudioRecording) task;
    String bookName = test.getBookModel().getPrefix();
    String chapterNum = Integer.toString(test.getChapter());
    String msg = localize("Download_Failure_Message").replaceAll("%book", bookName).replaceAll("%chapter", chapterNum);
    msg += "\n\n" + localize("Download_Check_Internet_Connection");
    showMessage(localize("Download_Title"), msg);
    showDownloadedItem();
  }

  /**
   * A negative index means the item is not in the list now shown, so no script is sent.
   */
  private void postItemUpdate(DownloadItem item) {
    int index = getItems().indexOf(item);
    if (index >= 0) {
      String update = repository.updateItemScript(item, index);
      postUpdate(update);
    }
  }

  private void markDownloading(AudioRecording task) {
    DownloadItem item = repository.findItem(task);
    if (item != null) {
      item.setState(DownloadState.DOWNLOADING);
      int index = getItems().indexOf(item);
      item.setProgress(task.getProgress());
      String update = repository.itemProgressScript(item, index);
      postUpdate(update);
    }
  }

  private void markFinished(DownloadJob task) {
    DownloadItem item = repository.findItem(task);
    if (item != null) {
      int index = getItems().indexOf(item);
      String update = repository.updateItemScript(item, index);
      postUpdate(update);
    }
  }

  private void postAllUpdates() {
    String update = repository.selectAllScript();
    postUpdate(update);
    items.selectAll();
  }

  private AudioDownloader getDownloader() {
    return getAppServices().getAudioDownloader();
  }

  @Override
  public int getPageId() {
    return 71;
  }

  @Override
  protected Rect getContentPadding() {
    return new Rect(1, 3, 1, 3);
  }

  /**
   * Dispatch is by prefix on the normalized action. The host is notified after every action,
   * including ones that match no prefix.
   */
  @Override
  protected void handleAction(String action) {
    action = StringUtils.normalize(action);
    if (action.startsWith("SELECT-ALL")) {
      toggleSelectAll();
    } else if (action.startsWith("CHECKBOX")) {
      toggleCheckbox(action);
    } else if (action.startsWith("ITEM-") || action.startsWith("ICON-") || action.startsWith("INFO-")) {
      openItem(action);
    }
    commitItems();
  }

  @Override
  protected void onInitialize() {
    getAppServices().onDownloadPageOpened();
    AudioDownloader downloader = getDownloader();
    downloader.syncDatabase();
    getContentView().clear();
    repository = new DownloadRepository(getSession());
    loadRoot();
  }

  private void commitItems() {
    listener.onItemsChanged();
  }

  public ItemList getItems() {
    return items;
  }

  public static DownloadFragment newInstance() {
    return new DownloadFragment();
  }

  /**
   * Only Activity contexts are bound. A host that lacks the interface produces a
   * ClassCastException with a clearer message.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      try {
        Activity host = (Activity) context;
        listener = (DownloadListener) host;
      } catch (ClassCastException exception) {
        throw new ClassCastException(context + " must implement OnDownloadManagerListener");
      }
    }
  }
}
