package app.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.access.MediaFileManager;
import app.adapters.PageAdapter;
import app.audio.download.Bookmark;
import app.audio.download.PlayerHolder;
import app.audio.download.VideoDownloadTask;
import app.audio.options.AudioOptions;
import app.audio.options.AudioRecordingListener;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.Phrase;
import app.callbacks.CompletionCallback;
import app.callbacks.VideoCallback;
import app.download.AudioRecording;
import app.main.IconIds;
import app.main.StepSizes;
import app.player.ActionListener;
import app.player.ActivityState;
import app.player.MediaEvent;
import app.render.LayoutMode;
import app.sources.ChapterFilter;
import app.sources.ContentSource;
import app.sources.MediaFile;
import app.sources.PlayButtonSize;
import app.text.StringUtils;
import app.util.AudioSaver;
import app.util.ColorUtils;
import app.video.VideoItem;
import app.video.VideoItemEvent;
import app.views.ScrollTarget;
import app.views.SelectionList;

import com.google.android.material.tabs.TabLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseReaderFragment
    implements CustomViewPager.LayoutListener, AudioManager.OnAudioFocusChangeListener
{
    static final String LOG_TAG = "AB-Audio";
    private static final String TAB_NAME = "ui.book.tabs";

    private PageAdapter pagerAdapter;
    private float dragOffset;
    private int activeDividerPosition;
    private String currentBookName;
    private AppCompatImageButton playButton;
    private SelectionList selectionList;
    private AppCompatImageButton pauseButton;
    private AppCompatImageButton previousButton;
    private AudioOptions audioOptions;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton repeatButton;
    private AppCompatImageButton speedButton;
    private TextView titleText;
    private LinearLayout controlsLayout;
    private TabLayout tabLayout;
    private SeekBar seekBar;
    private TextView timeText;
    private BookModel currentChapter;
    private View contentView;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    /**
     * -1 means the chapter position has not been computed yet.
     */
    private int cachedChapterIndex = -1;
    private boolean allowPlay = true;
    private Phrase currentBook = null;
    private String currentSegmentId = null;
    private boolean audioFocused = false;
    /**
     * Posts go to the main looper whatever thread they come from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isSeeking = false;
    private int currentPageIndex = 0;
    private ScrollTarget activePlayer = null;
    private ScrollTarget pendingPlayer = null;

    // Starts downloading the audio of the next section when it is not yet stored on the device.
    private void startCurrentAudio() {
        if (isAttached() && MediaFileManager.isOnline(requireContext())) {
            ChapterSection section = resolvePlaybackPosition();
            if (section == null) {
                return;
            }
            AudioInfo info = getAudioInfoFor(section);
            if (info != null) {
                ContentSource source = getContentSource(info);
                // A download starts only when the file store lacks the source and the controller
                // gives a non-empty path for the file.
                if (!getFileStore().contains(source)) {
                    String name = info.getMediaFile().getFilename();
                    if (StringUtils.isNotEmpty(getAudioController().getFilePath(section.getBook(), source, name))) {
                        startDownload(new AudioRecording(section, info), false);
                    }
                }
            }
        }
    }

    /**
     * The index is computed once and kept in cachedChapterIndex, so later calls return it
     * unchanged whatever chapter is passed. An intro page shifts it by one, so index 4 becomes 5.
     */
    private int getChapterPosition(BookModel chapter) {
        if (cachedChapterIndex < 0) {
            cachedChapterIndex = getChapterIndex(chapter);
            if (chapter.hasIntroPage()) {
                cachedChapterIndex++;
            }
        }

        return cachedChapterIndex;
    }

    private boolean isAutoAdvance() {
        return isSeeking;
    }

    /**
     * These static helpers give package code access to private members and methods.
     */
    static void setNextPlaylist(AudioFragment audioFragment, ScrollTarget scrollTarget) {
        audioFragment.activePlayer = scrollTarget;
    }

    static boolean canPlayChapter(AudioFragment audioFragment, int chapter) {
        return audioFragment.isChapterPlayable(chapter);
    }

    private void releaseAudio() {
        stopTimers();
        getHostComponent().getWindow().clear();
    }

    /**
     * With no position, or a null position, the index stays 0 and gets no intro shift. For books
     * with sections the index counts back from the end: with 10 total pages and an index of 3 the
     * result is 10 - 3 - 1 = 6.
     */
    private int getVerseIndex(BookModel chapter, EditSession position) {
        int index = 0;
        if (position != null && !position.isNull()) {
            List<EditSession> pages = getChapterList(chapter);
            if (pages != null) {
                // When the chapter list has as many pages as the chapter, the position's own index
                // is used; otherwise the position is looked up in the list.
                index = (pages.size() == chapter.getPages().size()) ?
                        position.getIndex() : pages.indexOf(position);
            }
            if (chapter.hasIntroPage()) {
                index++;
            }
        }

        Book book = getNavigator().findBookForChapter(chapter);
        if (isAutoAdvance()) {
            index += book.getPageOffset(chapter);
            if (book.hasSections())
                index = (book.getTotalPages() - index - 1);
        } else if (book.hasSections()) {
            index = (getChapterPosition(chapter) - index - 1);
        }

        return index;
    }

    private void handleDownload(VideoDownloadTask task) {
        handleFileFound(task);
    }

    /**
     * Applies only to audio with a chapter list. A last reference takes priority; otherwise a
     * single-file story uses the section number as the phrase index. With no target, the player
     * stays where it is.
     */
    private void applyStartPosition(ChapterSection section, AudioInfo info, ActionListener player) {
        if (info.hasChapterList()) {
            BibleNavigator navigator = getNavigator();
            Phrase beginning = info.getPhrases().getFirstPhrase();
            if (!beginning.isUnset()) {
                beginning.setStartMs((int) player.getPosition());
            }
            Phrase target = null;
            if (navigator.hasLastReference()) {
                target = info.getPhrases().findPhrase(navigator.getLastReference());
            } else if (BookModel.isSingleFileStoryModel(section.getBook())) {
                int number = section.getPosition().getNumber();
                target = info.getPhrases().findPhraseByIndex(number);
            }
            if (target != null) {
                seekFileTo(player, target.getStartMs());
            }
        }
    }

    static void setPendingPlaylist(AudioFragment audioFragment, ScrollTarget scrollTarget) {
        audioFragment.pendingPlayer = scrollTarget;
    }

    static void showPlaylist(AudioFragment audioFragment) {
        audioFragment.syncPane1Page();
    }

    private void seekControllers(int position) {
        ChapterFragment fragment = getCurrentPlayer();
        if (fragment != null) {
            fragment.setFontSize(position);
        }
        ChapterFragment nextFragment = getNextPlayer();
        if (nextFragment != null) {
            nextFragment.setFontSize(position);
        }
    }

    private void showAudioInfo(VideoItem item) {
        startDownload(new VideoItemEvent(item), true);
    }

    /**
     * Returns -1 for a null chapter or a missing page. Hidden pages count as missing only when the
     * hide-empty-chapters setting is on.
     */
    private int getVerseIndexAt(BookModel chapter, int position) {
        if (chapter != null) {
            EditSession section = chapter.findPage(position);
            if (section != null && section.isHidden() && hasSetting("hide-empty-chapters")) {
                section = null;
            }
            if (section != null) {
                return getVerseIndex(chapter, section);
            }
        }

        return -1;
    }

    /**
     * The navigator's selected chapter is set even when no chapter matches the id. Content and
     * audio setup are loaded only when needed, before the navigator is told the chapter has
     * loaded.
     */
    private BookModel selectChapter(String chapterId) {
        Book book = getBookForSelection();
        BookModel chapter;
        if (book != null) {
            chapter = book.findChapter(chapterId);
            getNavigator().setSelectedChapter(chapter);
            if (chapter != null) {
                if (!chapter.isLoaded()) {
                    getAppServices().loadChapter(book, chapter);
                }
                if (chapter.hasAudioSetup()) {
                    getAppServices().loadAudioSetup(book, chapter);
                }
                getNavigator().onChapterLoaded(chapter);
            }
        } else {
            chapter = null;
        }
        return chapter;
    }

    /**
     * The seek bar value is scaled to the page duration: a progress of 250 out of a maximum of
     * 1000 on a 60000 ms page seeks to 15000 ms. The elapsed time is updated even when there is no
     * queued player.
     */
    private void seekToProgress(int progress) {
        EditSession position = getPlaybackInfo().getPosition();
        if (position != null) {
            ActionListener player = getQueuedPlaylist();
            long duration = getPageDurationMs(position);

            // Compute position to seek to
            int x = (int)(((double) progress / seekBar.getMax()) * duration);

            if (player != null) {
                seekFileTo(player, x);
            }

            updateElapsedTime(x);
        }
    }

    private void applyPlayerSettings(ActionListener player) {
        if (player != null) {
            player.setListener(createCompletionListener());
        }
    }

    static void setPendingSeekPosition(AudioFragment audioFragment, int progress) {
        audioFragment.currentPageIndex = progress;
    }

    static void updateSeekBar(AudioFragment audioFragment, int progress) {
        audioFragment.slideOutControls(progress);
    }

    /**
     * The font size goes only to a fragment that is already resumed.
     */
    private void setPageFontSize(CustomViewPager pager, int position, int size) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.setFontSize(size);
            }
        }
    }

    private int getCurrentVerseIndex(BookModel chapter) {
        return (chapter != null) ? getVerseIndex(chapter, getEndPosition()) : -1;
    }

    /**
     * Unlike the primary selection, this leaves the navigator's selected chapter and the audio
     * setup untouched.
     */
    private BookModel selectSecondaryChapter(String chapterId) {
        Book book = getSecondaryBook();
        BookModel chapter;
        if (book != null) {
            chapter = book.findChapter(chapterId);
            if (chapter != null) {
                if (!chapter.isLoaded()) {
                    getAppServices().loadChapter(book, chapter);
                }
                getNavigator().onChapterLoaded(chapter);
            }
        } else {
            chapter = null;
        }
        return chapter;
    }

    private void seekFileTo(ActionListener player, long offset) {
        if (player != null) {
            player.seekTo(offset);
        }
    }

    private void applyTabColors() {
        int backgroundColor = getStyleColor(TAB_NAME, "background-color");
        tabLayout.setBackgroundColor(backgroundColor);
        // The dark theme uses light grey for the tab indicator instead of the style color.
        if (getNavigator().getSettings().getTheme().equals("Dark")) {
            tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
        } else {
            int accentColor = getStyleColor(TAB_NAME, "color");
            tabLayout.setSelectedTabIndicatorColor(accentColor);
        }

        // The negated attribute matches the unchecked state and the empty set matches any state.
        // All three colors are equal, so icons and text keep one color whether or not a tab is
        // selected.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked * -1 },
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int valueColor = ColorUtils.valueOrDefault(getStyles()
                        .getPropertyValue(TAB_NAME + ".icon", "color"), 0xFF000000);
        int[] colors = { valueColor, valueColor, valueColor };
        ColorStateList tintList = new ColorStateList(states, colors);
        tabLayout.setTabIconTint(tintList);

        valueColor = ColorUtils.valueOrDefault(getStyles()
                .getPropertyValue(TAB_NAME + ".text", "color"), 0xFF000000);
        colors = new int[] { valueColor, valueColor, valueColor };
        tintList = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(tintList);
    }

    static void setSliderOffset(AudioFragment audioFragment, float percent) {
        audioFragment.dragOffset = percent;
    }

    static void callPauseAfterFadeOut(AudioFragment audioFragment) {
        audioFragment.pauseAfterFadeOut();
    }

    private void setControllersPosition(int position) {
        ChapterFragment fragment = getCurrentPlayer();
        if (fragment != null) {
            fragment.setLineHeightAt(position);
        }
        ChapterFragment nextFragment = getNextPlayer();
        if (nextFragment != null) {
            nextFragment.setLineHeightAt(position);
        }
    }

    private int getViewDimension() {
        return isVertical() ? primaryPager.getMeasuredHeight() : primaryPager.getMeasuredWidth();
    }

    /**
     * A quiz chapter and the two-pane tablet layout both force portrait, overriding the chapter
     * header. A missing header leaves the orientation as it is; any value other than portrait or
     * landscape unlocks it.
     */
    private void applyOrientationLock() {
        BookModel model = getCurrentChapter();
        if (model != null) {
            String orientation = model.getHeaders().getValue("lock-orientation");
            if (model.isQuiz()) {
                orientation = "portrait";
            }
            if (getAppSettings().getDevice().getType().isTablet() && getAppSettings().getLayoutMode() == LayoutMode.TWO_PANE) {
                orientation = "portrait";
            }
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                } else if (orientation.equalsIgnoreCase("landscape")) {
                    lockLandscape();
                } else {
                    unlockOrientation();
                }
            }
        }
    }

    /**
     * A saved seek bar progress takes priority over the chapter's start position, unless a
     * progress update is still pending.
     */
    private void seekToStartPosition(ChapterSection section, AudioInfo info, ActionListener player) {
        if (hasProgress(section) && !hasProgressPending()) {
            seekToProgress(seekBar.getProgress());
        } else {
            applyStartPosition(section, info, player);
        }
    }

    /**
     * Repeat shows dark red when on and grey when off.
     */
    private void updateRepeatButton(boolean repeating) {
        int icon = repeating ? IconIds.repeatOn : IconIds.repeatOff;
        int color = repeating ? Color.parseColor("#B20000") : Color.GRAY;

        setButtonColors(repeatButton, icon, color);
    }

    static Bookmark getAudioSession(AudioFragment audioFragment, ActionListener player) {
        return audioFragment.attachSession(player);
    }

    static void callUpdatePlayerState(AudioFragment audioFragment) {
        audioFragment.updatePlayerState();
    }

    private void setPageLineHeight(CustomViewPager pager, int position, int lineHeight) {
        FragmentStatePagerAdapter adapter = (PageAdapter) pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, position);
            if (fragment.isResumed()) {
                fragment.setLineHeightAt(lineHeight);
            }
        }
    }

    private void refreshFragment() {
        ChapterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setPlayPauseVisibility();
        }
    }

    private int getSectionType(Book book) {
        return (book == getSecondaryBook()) ? 1 : 0;
    }

    /**
     * The pager size is recorded before the weights change. The inactive view collapses to one
     * pixel with no weight and the active one takes all the remaining space; resizePane runs only
     * after both views have their new params.
     */
    private void swapPanels(View activeView, View inactiveView) {
        activeDividerPosition = getViewDimension();

        LinearLayout.LayoutParams lpA = (LinearLayout.LayoutParams) inactiveView.getLayoutParams();
        LinearLayout.LayoutParams lpI = (LinearLayout.LayoutParams) activeView.getLayoutParams();

        lpA.weight = 0.0f;
        lpI.weight = 1;

        if (isVertical()) {
            lpA.height = 1;
        } else {
            lpA.width = 1;
        }

        inactiveView.setLayoutParams(lpA);
        activeView.setLayoutParams(lpI);

        resizePane();
    }

    static void callUpdateControls(AudioFragment audioFragment) {
        audioFragment.updateControls();
    }

    static void scheduleAutoSeek(AudioFragment audioFragment, int sectionType) {
        audioFragment.updateAfterTabChange(sectionType);
    }

    /**
     * Sends every phrase code, or every media file name, of the current audio through
     * playFileName. Afterwards the current phrase and segment id are always null.
     */
    private void clearAudioState() {
        AudioInfo info = getAudioInfoFor(getPlaybackInfo());
        if (info != null) {
            if (info.hasChapterList()) {
                Iterator iterator = info.getPhrases().iterator();
                while (iterator.hasNext()) {
                    playVersePhrase((Phrase) iterator.next());
                }
            } else if (info.hasMediaFiles()) {
                for (MediaFile file : (List<MediaFile>) info.getMediaFiles()) {
                    playFileName(file.getName());
                }
            }
        }

        currentBook = null;
        currentSegmentId = null;

        syncPlaybackState();
    }

    /**
     * A content URI has to be resolved to a file path before import, and prepare is called before
     * resolvePath. A playback position must be present.
     */
    private void importAudioFile(ChapterRequest request, String path, int index) {
        String fileName = getAudioFileName(request, index);
        AudioSaver.Listener listener = new AudioSaver.Listener() {};
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            getUriResolver().prepare();
            path = getUriResolver().resolvePath(uri);
        }
        EditSession position = getPlaybackInfo().getPosition();
        getAudioController().importAudio(request, position.getId(), path, fileName, listener, true);
    }

    /**
     * The button size is stored as a string preference, with NORMAL as the default.
     */
    private PlayButtonSize getAudioButtonSize() {
        return PlayButtonSize.fromValue(getPreferences().getString("audio-play-button-size", PlayButtonSize.NORMAL.getValue()));
    }

    private void swapPagers() {
        swapPanels(secondaryPager, primaryPager);
    }

    private void setAllowPlay(boolean allowAutoForward) {
        this.allowPlay = allowAutoForward;
    }

    /**
     * Only the pages on either side of the current page are refreshed, within the adapter bounds,
     * and only when they are resumed.
     */
    private void refreshAdjacentPages(CustomViewPager pager) {
        if (pager != null) {
            PageAdapter adapter = (PageAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentItem = pager.getCurrentItem();
                if (currentItem < adapter.getCount() - 1) {
                    ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, currentItem + 1);
                    if (fragment.isResumed()) {
                        fragment.refreshContent();
                    }
                }
                if (currentItem > 0) {
                    currentItem--;
                    ChapterFragment fragment = (ChapterFragment) adapter.instantiateItem(pager, currentItem);
                    if (fragment.isResumed()) {
                        fragment.refreshContent();
                    }
                }
            }
        }
    }

    static void startPlayerFile(AudioFragment audioFragment, PlayerHolder playerHolder, Bookmark bookmark) {
        audioFragment.chainNextPlayer(playerHolder, bookmark);
    }

    static void callRefreshControls(AudioFragment audioFragment) {
        audioFragment.refreshControls();
    }

    /**
     * A null phrase is skipped; a blank segment id still triggers a playback state sync.
     */
    private void resetCurrentItems() {
        playVersePhrase(currentBook);
        playFileName(currentSegmentId);
    }

    // Steps the player volume down on a timer spread over the given time until it reaches zero.
    private void fadeOutAudio(int durationMs) {
        // The timer runs as a daemon thread, so the volume steps and the pause call run off the
        // main thread; only the volume restore is posted back to the main looper, 100 ms after the
        // pause.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PlayerHolder holder = AudioFragment.this.getPlayerHolder();
                holder.lowerVolume();
                // The timer cancels itself once the volume reaches zero, so the pause and the
                // volume restore each happen once per fade.
                if (holder.getVolume() == 0) {
                    timer.cancel();
                    timer.purge();
                    AudioFragment.callPauseAfterFadeOut(AudioFragment.this);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AudioFragment.callRestoreVolume(AudioFragment.this);
                        }
                    }, 100L);
                }
            }
        };
        long delay;
        // Each step waits durationMs divided by the starting volume, in integer arithmetic, so the
        // fade takes about durationMs in total; for example 1000 ms at volume 10 gives a step
        // every 100 ms.
        long period = delay = durationMs / getPlayerHolder().getVolume();
        timer.schedule(task, delay, period);
    }

    private float getAudioSpeed() {
        return getAppSettings().getPreferences().getFloat("audio-speed");
    }

    /**
     * Play is allowed again before any move. Single-file stories step by phrase; other books play
     * from the start for 0, from the end for 3, and step by segment for any other value.
     */
    private void applyPlayMode(int buttonSize) {
        ActionListener player = getQueuedPlaylist();

        setAllowPlay(true);

        if (BookModel.isSingleFileStoryModel(getPlaybackInfo().getBook())) {
            advanceTrack(buttonSize, player);
        } else {
            switch (buttonSize) {
                case 0:
                    playFromStart();
                    break;
                case 3:
                    playFromEnd();
                    break;
                default:
                    advanceSegment(buttonSize);
                    break;
            }
        }
    }

    private void setWakeLock(boolean on) {
        getAppSettings().setKeepScreenOn(on);
    }

    static void callRestoreVolume(AudioFragment audioFragment) {
        audioFragment.restoreVolume();
    }

    static void callUpdateAfterPageChange(AudioFragment audioFragment) {
        audioFragment.updateAfterPageChange();
    }

    private void playVersePhrase(Phrase item) {
        if (item != null) {
            playFileName(item.getCode());
        }
    }

    /**
     * The toolbar shows PREPARING before the lookup starts, and every failure path below sets it
     * back to PAUSED.
     */
    private void startAudioDownload(Bookmark selection, CompletionCallback callback) {
        VideoCallback localListener = new VideoCallback() {
            @Override
            public void onFileNeedsToBeDownloaded(MediaEvent completedEvent) {
                Log.d(LOG_TAG, "Find file #" + completedEvent.getIndex() + ": onFileNeedsToBeDownloaded");
                AudioFragment.this.requestAudio((VideoDownloadTask) completedEvent);
            }

            @Override
            public void onFileNeedsToBeStreamed(MediaEvent downloadedEvent) {
                Log.d(LOG_TAG, "Find file #" + downloadedEvent.getIndex() + ": onFileNeedsToBeStreamed");
                // Remote files from the FCBH source must be fetched as a recording first and count
                // as available only once that fetch succeeds.
                if (downloadedEvent.getSource().getFilter() == ChapterFilter.FCBH && !downloadedEvent.getFile().isLocal()) {
                    AudioRecordingListener listener = new AudioRecordingListener() {
                        @Override
                        public void onFailure(AudioRecording recording) {
                            AudioFragment.this.dismissProgress();
                            AudioFragment fragment = AudioFragment.this;
                            fragment.showMessage(fragment.getString("Audio_Fail_DBT_Location"));
                            AudioFragment.this.updateToolbarState(ActivityState.PAUSED);
                        }

                        @Override
                        public void onSuccess(AudioRecording session) {
                            onFileAvailable(downloadedEvent);
                        }
                    };

                    Book book = AudioFragment.getBookOf(AudioFragment.this);
                    ChapterSection section = AudioFragment.getSectionOf(AudioFragment.this);
                    AudioRecording recording = new AudioRecording(book, section.getBook(), selection.getSource().getFilter(), downloadedEvent.getFile());
                    recording.setRequest(downloadedEvent);
                    AudioFragment.this.getAudioController().fetchRecording(recording, listener);
                } else {
                    onFileAvailable(downloadedEvent);
                }
            }

            @Override
            public void onFileAvailable(MediaEvent activatedEvent) {
                AudioFragment.handleFileFound(AudioFragment.this, activatedEvent);
            }

            @Override
            public void onFileNotFound(MediaEvent droppedEvent) {
                AudioFragment.this.showAudioNotFound(droppedEvent.getFile().getFilename());
                AudioFragment.this.updateToolbarState(ActivityState.PAUSED);

                // The completion runs only for recoverable events, so playback can move on past a
                // missing file.
                if (droppedEvent.isRecoverable()) {
                    droppedEvent.getCompletion().run();
                }
            }
        };

        updateToolbarState(ActivityState.PREPARING);
        ContentSource source = getFileSource(selection.getFile());
        VideoDownloadTask audio = new VideoDownloadTask(getAppLibrary(), source, selection.getFile(), selection);
        audio.setCallback(callback);
        findAudioFile(audio, localListener);
    }

    /**
     * A next section is saved only when one is found; null is returned as it is.
     */
    private ChapterSection resolveNextSection() {
        EditSession position = getEndPosition();
        ChapterSection nextArgs =
                getNavigator().findNextPage(getBookForSelection(), getCurrentChapter(), position);
        if (nextArgs != null)
            getAppServices().saveSection(nextArgs);
        return nextArgs;
    }

    /**
     * offset is the index of the current phrase in the phrase list, or -1 when there is none.
     * Cases 1 and 2 step to the previous or next phrase. Case 3 moves to the resolved playback
     * position and case 0 to the next section. An active player is stopped first and restarted or
     * resumed at the end.
     */
    private void advanceTrack(int buttonSize, ActionListener player) {
        ChapterSection currentArgs = getPlaybackInfo();
        BookModel model = currentArgs.getBook();
        EditSession section = currentArgs.getPosition();
        AudioInfo info = getAudioInfoFor(currentArgs);
        int offset;
        if (currentBook != null && info != null) {
            offset = info.getPhrases().indexOf(currentBook);
        } else {
            offset = -1;
        }

        int startVerse = section.getNumber();
        boolean shouldRestart = PlayerHolder.isActive(player);

        if (shouldRestart) {
            stopPlayback();
        }

        resetCurrentItems();

        boolean restartRequired = false;
        switch (buttonSize) {
            case 1: {
                if (offset - 1 >= 0 && info.hasChapterList()) {
                    Phrase phrase = (Phrase) info.getPhrases().get(offset - 1);
                    int nextVerse = StringUtils.toVerse(phrase.getCode());
                    // A phrase in another verse needs that page started before the seek; a phrase
                    // in the same verse is only replayed.
                    if (nextVerse != startVerse) {
                        startPagePlayback(player, model, nextVerse);
                        seekFileTo(player, phrase.getStartMs());
                        currentBook = phrase;
                        restartRequired = true;
                    } else {
                        replayPhrase(player, phrase);
                    }
                }
                break;
            }
            case 2: {
                if (info != null && info.hasChapterList()) {
                    if (offset + 1 < info.getPhrases().size()) {
                        Phrase phrase = (Phrase) info.getPhrases().get(offset + 1);
                        int nextVerse = StringUtils.toVerse(phrase.getCode());
                        if (nextVerse != startVerse) {
                            startPagePlayback(player, model, nextVerse);
                            seekFileTo(player, phrase.getStartMs());
                            currentBook = phrase;
                            restartRequired = true;
                        } else {
                            replayPhrase(player, phrase);
                        }
                    }
                }
                break;
            }
            case 3: {
                ChapterSection nextArgs = resolvePlaybackPosition();
                if (ChapterSection.isValid(nextArgs)) {
                    int nextVerse = nextArgs.getPosition().getNumber();
                    boolean isSwitchingTracks = (model != nextArgs.getBook());
                    if (isSwitchingTracks) {
                        model = nextArgs.getBook();
                        getNavigator().setSelectedChapter(model);
                    }
                    startPagePlayback(player, model, nextVerse);

                    // Moving to another track, or to a chapter that is not audio-only, needs a
                    // full restart; otherwise seeking within the same file to the phrase for the
                    // new verse is enough.
                    if (isSwitchingTracks || !model.isAudioOnly()) {
                        setAutoAdvance(false);
                        restartRequired = true;
                    } else {
                        AudioInfo nextInfo = getAudioInfoFor(nextArgs);
                        Phrase phrase;
                        if (nextInfo != null && nextInfo.hasChapterList()
                                && (phrase = nextInfo.getPhrases().findPhraseByIndex(nextVerse)) != null) {
                            seekFileTo(player, phrase.getStartMs());
                            currentBook = phrase;
                            restartRequired = true;
                        }
                    }
                }
                break;
            }
            case 0: {
                ChapterSection nextArgs = resolveNextSection();
                if (ChapterSection.isValid(nextArgs)) {
                    int nextVerse = nextArgs.getPosition().getNumber();
                    boolean isSwitchingTracks = (model != nextArgs.getBook());
                    if (isSwitchingTracks) {
                        model = nextArgs.getBook();
                        getNavigator().setSelectedChapter(model);
                    }
                    startPagePlayback(player, model, nextVerse);

                    if (isSwitchingTracks || !model.isAudioOnly()) {
                        // Auto-advance is kept on only when the player was already playing before
                        // the move.
                        setAutoAdvance(shouldRestart);
                        restartRequired = true;
                    } else {
                        AudioInfo nextInfo = getAudioInfoFor(nextArgs);
                        if (nextInfo != null && nextInfo.hasChapterList()) {
                            Phrase phrase = nextInfo.getPhrases().findPhraseByIndex(nextVerse);
                            if (phrase != null) {
                                seekFileTo(player, phrase.getStartMs());
                                currentBook = phrase;
                                restartRequired = true;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        // Once a move has happened, a player that was playing gets a setup after 2000 ms, while a
        // stopped one only gets an update after 1500 ms. With no move, a player that was playing
        // just resumes.
        if (shouldRestart) {
            if (restartRequired) {
                scheduleSetup(2000);
            } else {
                resumePlaylist();
            }
        } else if (restartRequired) {
            scheduleUpdate(1500);
        }
    }

    private void setButtonVisible(ImageButton button, boolean visible) {
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static void callAdvancePlayback(AudioFragment audioFragment) {
        audioFragment.advancePlayback();
    }

    static void updateFocusState(AudioFragment audioFragment, boolean focusLoss) {
        audioFragment.handleFocusChange(focusLoss);
    }

    private void playFileName(String selection) {
        if (StringUtils.isNotBlank(selection)) {
            ChapterFragment fragment = getCurrentPlayer();
            if (fragment != null) {
                fragment.playVideo(selection, "", 0, true);
            }
        }
        syncPlaybackState();
    }

    /**
     * A null source is treated as app assets. Assets, and files already found on the device, are
     * reported available at once. Other folder, download and FCBH files are searched for in a
     * background task, which reports back later. Any other filter returns with no callback at all.
     */
    private void findAudioFile(VideoDownloadTask task, VideoCallback callback) {
        ContentSource source = task.getSource();
        ChapterFilter filter = (source != null) ? source.getFilter() : ChapterFilter.ASSETS;
        Log.d(LOG_TAG, "Find file #" + task.getIndex());
        StringBuilder builder;
        String message;
        switch (filter) {
            case ASSETS:
                {
                    builder = new StringBuilder();
                    builder.append("Find file #");
                    builder.append(task.getIndex());
                    message = ": Look in app assets";
                    break;
                }
            case FOLDER:
            case DOWNLOAD:
            case FCBH:
                {
                    MediaFile file = task.getFile();
                    Book book = getBookForSelection();
                    ChapterRequest request = new ChapterRequest(book.getId(), task.getBookModel().getId(), task.getChapterNumber());
                    boolean found = getAudioController().findLocalFile(file, request);
                    // The found flag is stored on the task before it branches, so later handling
                    // can read it.
                    task.setFound(found);
                    if (found) {
                        builder = new StringBuilder();
                        builder.append("Find file #");
                        builder.append(task.getIndex());
                        message = ": Already have path to file on device";
                        break;
                    }
                    Log.d(LOG_TAG, "Find file #" + task.getIndex() + ": Search for file on device");
                    new BaseReaderFragment.FindFileTask(task, callback).execute(new String[0]);
                    return;
                }
            default:
                return;
        }
        Log.d(LOG_TAG, builder.append(message).toString());
        callback.onFileAvailable(task);
    }

    /**
     * Start times over 10000 ms use the long step; exactly 10000 ms still uses the short step.
     */
    private int getStepSize(long startMs) {
        return (startMs > 10000L) ? StepSizes.longStep : StepSizes.shortStep;
    }
}
