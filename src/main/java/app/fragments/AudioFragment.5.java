package app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import audio.AudioRecording;
import audio.RepeatMode;
import common.DownloadJob;
import common.StringUtils;
import common.TaskList;
import controls.PagePlayer;
import controls.RepeatControl;
import app.media.AlertDialog;
import app.media.DialogHost;
import app.media.DialogListener;
import app.media.DialogListeners;
import files.PathUtils;
import app.main.IconIds;
import app.render.LayoutMode;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.Phrase;
import model.PhraseList;
import pager.PageAdapter;
import pager.PaneUtils;
import app.audio.download.Bookmark;
import app.audio.download.PlaybackListener;
import app.audio.download.PlayerHolder;
import app.audio.download.TaskListeners;
import app.audio.download.VideoDownloadTask;
import player.ActionListener;
import player.ActivityState;
import player.MediaEvent;
import selection.SelectionList;
import settings.PlayerSettings;
import settings.PlayerSettingsProvider;
import app.access.StringIds;
import styles.CssRule;
import styles.TextOptions;
import types.DialogAction;
import types.MediaFile;
import types.ProgressMode;
import types.TransitionType;
import widgets.BarTextView;
import widgets.CompletionCallback;
import app.bible.navigation.PageTimer;
import widgets.PlaybackController;
import widgets.ProgressListener;

import java.util.EnumSet;
import java.util.List;

import org.sil.app.android.common.components.CustomViewPager;

public class AudioFragment extends BaseReaderFragment implements CustomViewPager.SizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    private static final int TWO_PANE_MIN_HEIGHT = 30;
    private static final int MIN_SCREEN_HEIGHT_LANDSCAPE = 30;
    /**
     * Separator defaults in dp, used when a setting is zero or less.
     */
    private static final int PAN_SEPARATOR_DEFAULT_HEIGHT = 60;
    private static final int PAN_SEPARATOR_DEFAULT_WIDTH = 12;
    private static final int PAN_SEPARATOR_LINE_DEFAULT_WIDTH = 2;
    /**
     * Default replay delay in milliseconds, used when the config gives no value.
     */
    private static final int REPEAT_SELECTION_WAIT_TIME = 2000;

    private Phrase currentBook = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private ChapterFragment.OnSelectedTextListener audioBookListener = null;
    private SelectionList phraseHighlighter;
    private long lastSeekMillis;
    private FrameLayout contentFrame;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private float dragStartX;
    private float dragOffset;
    private float dragOffset2;
    private View pageOverlay;
    private View separatorHandle;
    private View secondaryOverlay;
    private View endEdgeHandle;
    private PagePlayer audioPanel;
    private PagePlayer bottomBar2;
    private TextView seekValue;
    private TextView seekStatus;
    private SeekBar seekBar;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private PageAdapter audioModel;
    private PageAdapter secondaryAudioModel;
    private String currentBookName;
    private boolean configChanging = false;
    private PlaybackController playbackController;
    private TextView titleView2;
    private AppCompatImageButton barButton0;
    private AppCompatImageButton barButton1;
    private AppCompatImageButton barButton2;
    private AppCompatImageButton barButton3;
    private AppCompatImageButton barButton4;
    private AppCompatImageButton barButton5;
    private AppCompatImageButton barButton6;
    private AppCompatImageButton barButton7;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton nextButton;
    private RepeatControl audioOptions;
    private BookModel bookModel;
    private PageTimer pageTimer;

    /**
     * The title is updated for every task report. Playback only continues for a finished
     * AudioRecording whose book still matches the session. For books that are not picture stories,
     * the chapter must match as well, so a result for a page the user has left is dropped.
     */
    private void handleTaskUpdate(final DownloadJob task) {

        this.updateTitle(task.getTitle());
        if (task.isFinished() == false) {
            return;
        }

        if (!(task instanceof AudioRecording)) {
            return;
        }

        final Activity activity = this.getActivity();
        BibleNavigator session = this.getSession();
        // The target is cast to VideoDownloadTask before the session check, so every finished
        // AudioRecording must carry one.
        final VideoDownloadTask musicPlayer = (VideoDownloadTask) task.getTarget();
        if (session == null || activity == null) {
            return;
        }

        AudioRecording newTask = (AudioRecording) task;
        boolean hasSameBook = getCurrentBookId(session).equals(musicPlayer.getBook().getId());
        boolean hasSameChapter =
                this.getStartChapter(session) == newTask.getChapterNumber();
        if (!hasSameBook ||
                (!BookModel.isPictureStoryModel(musicPlayer.getBook()) &&
                        ! hasSameChapter)) {
            return;
        }

        // The file-ready work touches views, so it is posted to the UI thread rather than run on
        // the task's thread.
        activity.runOnUiThread(() -> handleFileReady(musicPlayer));
    }


    /**
     * Resolves the phrase name to play. A link from currentBook overrides the page's own source
     * name, but the phrase chain is followed only when the page itself named a source. A reference
     * prefix is stripped from the result. Returns "" if a name in the chain is not found among the
     * chapter's phrases.
     */
    private String resolveSourceName(EditSession page,
                                     AudioInfo chapterInfo
    ) {
        PhraseList audioFiles = chapterInfo.getPhrases();
        String sourceName = page.getSourceName();
        boolean isPhraseName = StringUtils.isNotEmpty(sourceName);
        if (this.currentBook != null) {
            sourceName = this.currentBook.getLink();
        }
        if (StringUtils.isReference(sourceName)) {
            sourceName = StringUtils.stripReference(sourceName);
        }
        else if (isPhraseName) {
            // Follow the linked phrases until one resolves to a reference
            while (StringUtils.isNotEmpty(sourceName)
                    && !StringUtils.isReference(sourceName)) {
                Phrase phrase = audioFiles.findByName(sourceName);
                if (phrase != null) {
                    sourceName = phrase.getLink();
                }
                else {
                    sourceName = "";
                }
                if (StringUtils.isReference(sourceName)) {
                    sourceName = StringUtils.stripReference(sourceName);
                }
            }
        }

        return sourceName;
    }

    private boolean isSecondaryTimerActive()
    {
        return this.bottomBar2 != null &&
                this.bottomBar2.isRunning();
    }

    /**
     * Replays the selection after a pause, read in milliseconds from
     * "audio-repeat-selection-wait-time" with a 2000 ms default. Clearing
     * "repeat-selection-waiting" before the delay ends cancels the replay.
     */
    private void scheduleRepeatSelection() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        this.getFlags().putBoolean("repeat-selection-waiting", true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Replay only if the waiting flag has not been cleared meanwhile.
                if (AudioFragment.this.getFlags().getBoolean("repeat-selection-waiting",
                        false)) {
                    // The flag is cleared before replaying, so one scheduled post yields at most
                    // one replay.
                    AudioFragment.this.getFlags().putBoolean("repeat-selection-waiting",
                            false);
                    AudioFragment fragment = AudioFragment.this;
                    AudioFragment.onSelectionChanged(
                            fragment,
                            AudioFragment.getRepeatSelectionTracker(fragment)
                    );
                }
            }
        }, this.getConfig().getInt("audio-repeat-selection-wait-time",
                REPEAT_SELECTION_WAIT_TIME)
        );
    }


    private void updateAfterTabChange(int tabNum) {

        BibleNavigator session = this.getSession();
        if (session == null)
        {
            return;
        }
            // The tab is stored before the refresh so that the UI and pages are rebuilt for the
            // new tab.
            session.setSelectedTab(0, tabNum);
        Log.d("AB-BookFragment", "updateAfterTabChange " + tabNum);
            this.refreshUi();
            this.refreshPages();
        ChapterSection chapterContext = getCurrentSection();
        this.getAudioController().setSection(chapterContext);

        // Playback is paused before the session hears of the tab change.
        this.setPlaybackState(ActivityState.PAUSED);
        session.onTabChanged();
        if (this.primaryPager != null) {
            // Swiping is re-evaluated for each pager against the new section's book model.
            this.setPagerSwipeable(this.primaryPager,
                    chapterContext.getBookModel());
            this.stopSetup(this.primaryPager);
        }
        if (this.secondaryPager != null) {
            this.setPagerSwipeable(this.secondaryPager,
                    chapterContext.getBookModel());
            this.stopSetup(this.secondaryPager);
        }
    }

    static View getSecondaryOverlay(AudioFragment fragment) {
        return fragment.secondaryOverlay;
    }

    static void callStopAndThen(AudioFragment fragment, CompletionCallback callback) {
        fragment.stopAndThen(callback);
    }

    private void doNothing() {
    }


    /**
     * Only the bookmark that is the player's current one is sought to the chapter start and given
     * the queued remaining audio. The completion callback fires for any non-null bookmark.
     */
    private void handleSessionReady(final VideoDownloadTask player,
                                    final ActionListener presenter) {

        Bookmark bookmark = player.getBookmark();
        if (bookmark != null) {
            bookmark.prepare();
            presenter.setSpeed(this.getAudioSpeed());
            if (bookmark == this.getPlayer().getCurrentBookmark()) {
                ChapterSection chapterContext =
                        this.getCurrentSection();
                AudioInfo chapterInfo =
                        this.getChapterAudio(chapterContext);
                if (chapterInfo != null) {
                    this.seekToStartPosition(chapterContext,
                            chapterInfo, presenter);
                    this.queueRemainingAudio(chapterInfo, presenter);
                }
                if (chapterInfo != null && StringUtils.isNotEmpty(
                        this.currentBookName)) {
                    // Start at the phrase named by this.currentBookName.
                    Phrase selectedPhrase = chapterInfo.getPhrases().findById(
                            currentBookName);
                    if (selectedPhrase != null) {
                        this.resetCurrentItems();
                        this.applyPhrase(this.getQueuedPlaylist(),
                                selectedPhrase);
                    }
                    // currentBookName is consumed once, even when no phrase matches it, so a later
                    // session starts from the default position.
                    this.currentBookName = null;
                }
            }
            if (player.hasCallback()) {
                player.getCallback().onComplete();
            }
        }
    }

    /**
     * Builds the output filename for the selected export type.
     *
     * @param req      the chapter request metadata
     * @param shareType 1 = audio, 2 = video
     * @return the output filename, or empty string for unknown share type
     */
    private String buildOutputFileName(ChapterRequest req, int shareType)
    {
        String outputFileName;
        switch (shareType) {
            case 1:
                outputFileName = buildUniqueFilePath(req, "mp3");
                break;
            case 2:
                String appFolderName = getMainHost().getFileManager()
                        .getFolder(this.getMainHost(), "audio");
                outputFileName = PathUtils.combine(appFolderName,
                        "output.mp3");
                break;
            default:
                outputFileName = "";
                break;
        }

        return outputFileName;
    }

    private boolean canOpenPage() {
        EditSession currentPage = this.getCurrentPage();
        return this.getSession().isPageAvailable(
                this.getCurrentBookModel(),
                currentPage);
    }


    private void resetRepeatMode() {
            this.setProgressListener(ProgressListener.DEFAULT);
    }

    /**
     * The play control uses its own icon color key, and every other bar button uses
     * "ui.bar.audio.icon".
     */
    private void updateControlIcons() {


        int normalIconId = this.getUiIconId("ui.bar.audio.play.icon");
        if (this.playbackController != null) {
            this.playbackController.setIconColor(normalIconId);
        }
        normalIconId = this.getUiIconId("ui.bar.audio.icon");
        this.setButtonIcon(
                this.barButton0, this.getSkipIconId(),
                        normalIconId);
        this.setButtonIcon(
                this.barButton1, this.getPrevIconId(), normalIconId
        );
        this.setButtonIcon(
                this.barButton2, this.getRewindIconId(),
                        normalIconId);
        this.setButtonIcon(
                this.barButton3, this.getNextIconId(), normalIconId
        );
        this.setButtonIcon(
                this.barButton5, this.getVolumeIconId(),
                        normalIconId);
        this.setButtonIcon(this.barButton4, this.getPlayIconId(), normalIconId);
        this.setButtonIcon(this.prevButton, StringIds.PREVIOUS, normalIconId);
        this.setButtonIcon(this.nextButton, IconIds.NEXT, normalIconId);
        if (this.speedButton != null) {
            this.setButtonIcon(this.speedButton, this.getRepeatIconResource(),
                    normalIconId
            );
        }
        if (this.audioOptions != null) {
            this.audioOptions.setIconColor(normalIconId);
        }
    }

    static View getEndEdgeHandle(AudioFragment fragment) {
        return fragment.endEdgeHandle;
    }

    static void callHandleMediaEvent(AudioFragment fragment, MediaEvent event) {
        fragment.handleMediaEvent(event);
    }

    private void presentTask(DownloadJob task) {

        this.setBarState(this.getAudioController().createTaskDialog(task));
    }

    private void scheduleForPage(final EditSession page,
                                 final boolean updateBookPosBookmark) {

        this.stopAndThen(new CompletionCallback() {
            @Override
            public void onComplete() {
                AudioFragment.invokeStartPage(AudioFragment.this,
                        page, updateBookPosBookmark);
            }
        });
    }


    /**
     * Collects rules whose selector begins with "div.hlp" but is not exactly "div.hlp". For
     * example, "div.hlp-intro" is kept and the bare "div.hlp" is skipped.
     */
    private TextOptions collectHelpDivisions() {

        TextOptions helpDivSelectors =
                new TextOptions();
        Iterable<CssRule> cssRules =
                this.getAppSettings().getCssRules();
        for (CssRule cssRule : cssRules) {
            if (cssRule.getSelector().startsWith("div.hlp") &&
                    ! cssRule.getSelector().equals("div.hlp")) {
                helpDivSelectors.add(cssRule);
            }
        }

        return helpDivSelectors;
    }

    private boolean isDelayedPlayback() {
        return false;
    }


    /**
     * Calls into the chapter fragment 100 ms later. It may be gone by then, so a null check guards
     * the call.
     */
    private void scheduleDeferredResume() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment chapterFragment = AudioFragment.chapterFragmentOf(
                        AudioFragment.this);
                if (chapterFragment != null) {
                    chapterFragment.onAudioResumed();
                }
            }
        }, 100L);
    }

    /**
     * The bar takes a dim overlay only when there is playable content; otherwise it uses the
     * configured solid background, and the control icons are refreshed either way. bottomBar must
     * exist whenever the audio bar is visible, while titleView2 and topBar may be null.
     */
    private void updateBarBackground()
    {
        if (this.isAudioBarVisible())
        {
        int argb;
        View view;
        if (this.hasPlayableContent()) {
            // Alpha 60 of 255 is about 24% black, so the page shows through the bar.
            argb = Color.argb(60, 0, 0, 0);
            this.bottomBar.setBackgroundColor(argb);
            if (this.titleView2 != null) {
                // -1 is 0xFFFFFFFF, opaque white, which stays readable on the dark overlay.
                this.titleView2.setTextColor(-1);
                this.titleView2.setBackgroundColor(argb);
            }
            view = this.topBar;
            if (view != null) {
                view.setBackgroundColor(argb);
            }
        }
        else {
            String hexColor =
                    this.getAppSettings().getColorProperty(
                            "ui.bar.audio","background-color");
            if (StringUtils.isNotEmpty(hexColor)) {
                // Expects "#RRGGBB" and inserts a full-opacity alpha byte, so "#336699" becomes
                // "#FF336699" for Color.parseColor. A value that already carries alpha would gain
                // two more digits, and parseColor rejects that length.
                hexColor = hexColor.replace("#",
                        "#" + "FF");
                view = this.bottomBar;
                argb = Color.parseColor(hexColor);
                view.setBackgroundColor(argb);
            }
        }
            this.updateControlIcons();
        }
    }

    static float getDragStartX(AudioFragment fragment) {
        return fragment.dragStartX;
    }

    static void callUpdateLayout(AudioFragment fragment) {
        fragment.updateLayout();
    }

    /**
     * Adds one bookmark per file for multi-file audio, or one for a single file. Audio with
     * neither adds nothing.
     */
    private void queueSelectionItems(AudioInfo chapterInfo)
    {
        PlayerHolder player = this.getPlayer();
        if (chapterInfo.hasMultipleFiles()) {
            List<MediaFile> trackNames = chapterInfo.getFiles();
            for (MediaFile trackName : trackNames) {
                Bookmark session = player.addBookmark();
                session.setFile(trackName);
                session.setAudioInfo(chapterInfo);
            }
        }
        else if (chapterInfo.hasSingleFile()) {
            Bookmark session = player.addBookmark();
            session.setFile(chapterInfo.getFile());
            session.setAudioInfo(chapterInfo);
        }
    }

    /**
     * The callback runs after the continuation audio when the page has it, and otherwise runs at
     * once. The resume or pause choice happens only in the callback.
     */
    private void playOrPause(EditSession page, final boolean resume) {
        CompletionCallback callback = new CompletionCallback() {
            @Override
            public void onComplete() {
                if (resume) {
                    AudioFragment.this.resumePlaylist();
                } else {
                    AudioFragment.this.setPlaybackState(ActivityState.PAUSED);
                }
            }
        };
        if (this.hasContinuationAudio(page)) {
            this.playContinuation(page, callback);
        } else {
            callback.onComplete();
        }
    }

    /**
     * One pane shows the single-pane icon, and any other count shows the multi-pane one.
     */
    private int getRepeatIconResource() {
        return PaneUtils.getPaneCount(
                this.getSession()) == 1 ?
                IconIds.SINGLE_PANE :
                StringIds.MULTI_PANE;
    }

    private boolean isSelectionActive() {
        return this.hasSelection();
    }

    private void attachPresenterSettings(ActionListener mediaPlayer)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.setCallback(this.createPlaybackListener());
        }
    }

    static SelectionList getRepeatSelectionTracker(AudioFragment fragment) {
        return fragment.phraseHighlighter;
    }

    static void callSetPaneHeight(AudioFragment fragment, int height) {
        fragment.setPaneHeight(height);
    }

    /**
     * Margin and padding are equal on all four sides, and the label is one centered line.
     */
    private BarTextView createToolbarButton(int width,
                                            int height,
                                            int margin,
                                            int padding)
    {
    	BarTextView btn = new BarTextView(this.getActivity());
    	LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(
        		width, height);
    	btnLayout.setMargins(margin, margin, margin, margin);
    	btn.setLayoutParams(btnLayout);
    	btn.setPadding(padding, padding, padding, padding);
    	btn.setSingleLine();
    	btn.setGravity(Gravity.CENTER);
    	
    	return btn;
    }


    private void applyRepeatMode(RepeatMode mode)
    {
        this.getAppSettings().setRepeatMode(mode);
        this.showRepeatMode(mode);
        this.updateRepeatSelectionHistory();
    }


    /**
     * Compares raw measured pixels with the constants; they are not passed through toPx. Portrait
     * checks height, and editable mode checks width.
     */
    private boolean isSecondaryPagerTooSmall()
    {
        return (this.isPortrait() &&
                this.secondaryPager.getMeasuredHeight() <
                    TWO_PANE_MIN_HEIGHT) ||
                (this.isEditable() &&
                this.secondaryPager.getMeasuredWidth() <
                    MIN_SCREEN_HEIGHT_LANDSCAPE);
    }

    /**
     * Same 100 ms deferral and null guard as the resume case.
     */
    private void scheduleDeferredEnd() {
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                ChapterFragment chapterFragment = AudioFragment.chapterFragmentOf(
                        AudioFragment.this);
                if (chapterFragment != null) {
                    chapterFragment.onAudioEnded();
                }
            }
        }, 100L);
    }

    private void applyPlayerSettings(ActionListener presenter) {
        if (presenter != null) {
            PlayerSettings settings = this.getMainHost().getPlayerSettings();
            presenter.setSettingsProvider(new PlayerSettingsProvider(settings));
        }
    }

    static ChapterFragment.OnSelectedTextListener getAudioBookListener(AudioFragment fragment) {
        return fragment.audioBookListener;
    }

    static void callSeekFileTo(AudioFragment fragment, ActionListener presenter, long position) {
        fragment.seekFileTo(presenter, position);
    }

    /**
     * The handle defaults to 12 x 60 dp when the settings give zero or less. Its dimensions swap
     * with orientation, so with the defaults it is 60 dp wide and 12 dp tall in portrait. The two
     * 30 x 1 dp strips are additional drag targets.
     */
    private void createPaneSeparators() {
        separatorHandle = new View(this.getActivity());
        int handleWidth = StringUtils.parseInt(this.getAppSettings().getSizeProperty(
                "ui.pane-separator-handle", "width"));
        if (handleWidth <= 0) {
            handleWidth = PAN_SEPARATOR_DEFAULT_WIDTH;
        }
        int handleHeight = StringUtils.parseInt(this.getAppSettings().getSizeProperty(
                "ui.pane-separator-handle", "height"));
        if (handleHeight <= 0) {
            handleHeight = PAN_SEPARATOR_DEFAULT_HEIGHT;
        }
        FrameLayout.LayoutParams handleLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(handleHeight) : this.toPx(handleWidth),
                this.isPortrait() ? this.toPx(handleWidth) : this.toPx(handleHeight));
        separatorHandle.setLayoutParams(handleLayout);
        contentFrame.addView(separatorHandle);
        secondaryOverlay = new View(this.getActivity());
        FrameLayout.LayoutParams overlayLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(30) : this.toPx(1),
                this.isPortrait() ? this.toPx(1) : this.toPx(30));
        secondaryOverlay.setLayoutParams(overlayLayout);
        contentFrame.addView(secondaryOverlay);
        endEdgeHandle = new View(this.getActivity());
        FrameLayout.LayoutParams edgeLayout = new FrameLayout.LayoutParams(
                this.isPortrait() ? this.toPx(30) : this.toPx(1),
                this.isPortrait() ? this.toPx(1) : this.toPx(30));
        endEdgeHandle.setLayoutParams(edgeLayout);
        contentFrame.addView(endEdgeHandle);
        // All three views share one touch listener, so a drag on any of them moves the same
        // separator.
        View.OnTouchListener touchListener = this.createTouchListener();
        separatorHandle.setOnTouchListener(touchListener);
        secondaryOverlay.setOnTouchListener(touchListener);
        endEdgeHandle.setOnTouchListener(touchListener);
        // Positions the views only after all three have been added to contentFrame.
        this.updateSeparatorPosition();
    }

    private void startSingleSession(VideoDownloadTask playerWithListener) {
        ChapterSection context = this.getCurrentSection();
        AudioInfo chapterInfo = this.getChapterAudio(context);
        if (chapterInfo != null) {
            DownloadJob task = new AudioRecording(
                    context, chapterInfo);
            task.setTarget(playerWithListener);
            this.startTask(task, true);
        }
    }

    /**
     * In right-to-left layout the secondary pager is the one whose width counts.
     */
    private int getActivePagerWidth() {
        CustomViewPager pager = this.isRightToLeft() ?
                secondaryPager : primaryPager;
        return pager.getMeasuredWidth();
    }

    private boolean isPrimaryPagerTooSmall()
    {
        return (this.isPortrait() &&
                this.primaryPager.getMeasuredHeight() <
                        TWO_PANE_MIN_HEIGHT) ||
                (this.isEditable() &&
                        this.primaryPager.getMeasuredWidth()<
                                MIN_SCREEN_HEIGHT_LANDSCAPE);
    }

    /**
     * Modes are collected in an EnumSet, so a default mode equal to one added below appears once.
     * Repeat-selection is offered only when the page has both audio and timings.
     */
    private void updateRepeatVisibility() {

        boolean isAllowedBook = this.supportsRepeat();
        boolean isRepeatHidden = true;
        if (isAllowedBook) {
            EnumSet<RepeatMode> repeatOptions =
                    EnumSet.noneOf(RepeatMode.class);
            ChapterSection chapterContext =
                    this.getCurrentSection();
            BookModel bookInfo = chapterContext.getBookModel();
            EditSession page = chapterContext.getPage();
            repeatOptions.add(this.getSession().getDefaultRepeatMode(bookInfo,
                    page));
            repeatOptions.add(
                    RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatOptions.add(RepeatMode.REPEAT_PAGE);
            if (page != null && page.hasAudio() &&
                    page.hasTimings()) {
                repeatOptions.add(RepeatMode.REPEAT_SELECTION);
            }

            if (this.audioOptions != null) {
                this.audioOptions.setRepeatMode(
                        this.getRepeatModeValue());
                this.audioOptions.setAvailableRepeatModes(repeatOptions);
            }
            isRepeatHidden = false;
        }
        if (this.audioOptions != null) {
            // When hidden, the control keeps its space if the bar has repeat controls and
            // collapses otherwise.
            int hiddenVisibility = this.hasRepeatControls() ? View.INVISIBLE : View.GONE;
            this.audioOptions.setVisibility(isRepeatHidden ?
                    hiddenVisibility :
                    View.VISIBLE
            );
        }
    }

    static Handler getFocusHandler(AudioFragment fragment) {
        return fragment.focusHandler;
    }

    static void callSetWakeLock(AudioFragment fragment, boolean wake) {
        fragment.setWakeLock(wake);
    }

    /**
     * An unknown share type still shows the dialog, with an empty title and message. Cancel resets
     * the playback controls.
     */
    private void showShareProgressDialog(int shareType) {

        String dialogTitle;
        String dialogMessage;
        switch (shareType)
        {
            case 1 :
                dialogTitle = this.localize("Share_Audio");
                dialogMessage = this.localize("Audio_Creating_Audio");
                break;
            case 2 :
                dialogTitle = this.localize("Share_Video");
                dialogMessage = this.localize("Video_Creating_Video");
                break;
            default :
                dialogTitle = "";
                dialogMessage = "";

        }
        AlertDialog dlg =
                new AlertDialog(dialogTitle, dialogMessage);
        dlg.setProgressMode(
                ProgressMode.INDETERMINATE
        );
        dlg.setActions(
                EnumSet.of(DialogAction.CANCEL)
        );

        dlg.setListener(new DialogListener() {

            @Override
            public void onProgress(DialogHost target,
                          int progressPercent, boolean isProgressIndeterminate) {
                DialogListeners.onProgress(this, target, progressPercent,
                        isProgressIndeterminate);
            }

            @Override
            public void onAction(DialogHost target, DialogAction chosenAction) {
                if (chosenAction == DialogAction.CANCEL) {
                    AudioFragment.resetPlaybackControls(AudioFragment.this);
                }
             }
        });

        this.setBarState(dlg);
    }

    /**
     * The cast to int wraps durations above 2,147,483,647 ms, about 24.8 days.
     */
    private String formatTime(long duration) {
        return StringUtils.formatDuration((int) duration);
     }

    private boolean isPlaying2() {
        return this.getPlaybackState() == ActivityState.PLAYING;
    }


    /**
     * The playing state is captured before the timer is stopped and the player paused, so the
     * delayed setup runs only if audio was playing when the page changed.
     */
    private void startPagePlayback(ActionListener presenter, BookModel chapterInfo,
                                   int newPageNum)
    {
        boolean itWasPlaying = this.getPlaybackState() == ActivityState.PLAYING;
        this.stopPlaybackTimer();

        if (PlayerHolder.isPlaying(presenter)) {
            presenter.pause();
        }
        EditSession page = chapterInfo.getPage(newPageNum);
        if (page != null)
        {
            AudioInfo chapterInfo2 = page.getAudioInfo();
            if (chapterInfo2 != null) {
                switch (chapterInfo2.getPlaybackMode()) {
                    // Audio that continues from the previous page is left loaded.
                    case CONTINUE_FROM_PREVIOUS:
                        break;

                    case PLAY_FILE:
                        // Releasing first keeps the old file from overlapping the new page's
                        // audio.
                        releaseAudio();
                        playContinuation(page, null);
                        break;

                    default:
                        releaseAudio();
                        break;
                }
            }
            else {
                // No audio. Stop playback.
                releaseAudio();
            }

            this.updatePageState(page);
            this.setPlaybackActive(true);

            if (itWasPlaying) {
                // Resumes setup after 2000 ms on the new page. When the page is null, playback
                // simply stays paused.
                this.scheduleDelayedSetup(2000);
            }
        }
    }


    /**
     * Keeps the current selection list while it already contains the resolved phrase. Otherwise it
     * replaces the list with one holding only that phrase.
     */
    private void updateRepeatSelectionHistory()
    {
        if (this.getRepeatModeValue() == RepeatMode.REPEAT_SELECTION)
        {
            ChapterSection chapterContext =
                    this.getCurrentSection();
            AudioInfo chapterInfo =
                    this.getChapterAudio(chapterContext);
            EditSession page = chapterContext.getPage();
            String sourceName =
                    this.resolveSourceName(page, chapterInfo);
            boolean needUpdate = (this.phraseHighlighter == null);
            if ((!needUpdate) &&
                    (! this.phraseHighlighter.contains(sourceName))) {
                needUpdate = true;
            }
            if (needUpdate) {
                this.phraseHighlighter =
                        new SelectionList();
                this.phraseHighlighter.add(sourceName);
            }
        }
    }

    static void setDragOffset(AudioFragment fragment, float offset) {
        fragment.dragOffset = offset;
    }

    static void callUpdatePageState(AudioFragment fragment, EditSession page) {
        fragment.updatePageState(page);
    }

    /**
     * Single-pane mode always shows the session's first book, which must be a Book.
     */
    private void setupSinglePane(BookModel originalBook, LinearLayout page) {
        primaryPager = createPager(page, 1.0f);
        Book tabs = (Book) this.getSession().getBooks().get(0);
        audioModel = this.createAdapter(tabs,
                    this.getChapterIndex(originalBook), 0);
        this.setupPager(primaryPager, audioModel, originalBook);
        this.attachFirstPageListener();
    }

    /**
     * Builds one recording task for each chapter-audio and each page-audio entry of a
     * picture-story book. An entry can add both. Only the last task is given the player, and
     * nothing starts if the book has no such audio.
     */
    private void startRepeatSessions(VideoDownloadTask player0) {
        ChapterSection chapterContext = this.getCurrentSection();
        BookModel bookInfo = chapterContext.getBookModel();
        Book tabsInfo = this.getBook();
        TaskList playbackTasks =
                new TaskList();
        List<AudioInfo> repeatAudioItems = bookInfo.getAudioInfos();
        for (AudioInfo repeatAudio : repeatAudioItems)
        {
            if (repeatAudio.isChapterAudio())
            {
                playbackTasks.add(new AudioRecording(
                        chapterContext, repeatAudio));
            }
            if (repeatAudio.isPageAudio())
            {
                int itemNumber = repeatAudio.getPageIndex();
                playbackTasks.add(new AudioRecording(
                        tabsInfo, bookInfo,
                        itemNumber, repeatAudio.getPageCount()));
            }
        }

        if (! playbackTasks.isEmpty())
        {
            DownloadJob startTask = playbackTasks.first();
            playbackTasks.last().setTarget(
                    player0);
            PlaybackListener repeatListener =
                    new PlaybackListener()
                    {
                        @Override
                        public void onRecordingStarted(AudioRecording musicPlayer0)
                        {
                            TaskListeners.onRecordingStarted(this,
                                    musicPlayer0);
                        }

                        // Failure and cancellation end the same way: the player stops and the
                        // state shows paused.
                        @Override
                        public void onFailed(DownloadJob media)
                        {
                            AudioFragment.this.stopPlayer();
                            AudioFragment.this.setPlaybackState(
                                    ActivityState.PAUSED);
                        }

                        @Override
                        public void onRecordingFinished(AudioRecording media)
                        {
                            TaskListeners.onRecordingFinished(this, media);
                        }

                        @Override
                        public void onTaskCompleted(DownloadJob playback)
                        {
                            AudioFragment.onBookmarkUpdate(
                                    AudioFragment.this, playback);
                        }

                        @Override
                        public void onTaskStarted(DownloadJob media)
                        {
                            AudioFragment.this.updateTitle(
                                    media.getTitle());
                        }

                        @Override
                        public void onCancelled(DownloadJob media)
                        {
                            AudioFragment.this.stopPlayer();
                            AudioFragment.this.setPlaybackState(
                                    ActivityState.PAUSED);
                        }
                    };

            playbackTasks.setMode(playbackTasks.getMode());
            this.presentTask(startTask);
            this.getAudioController().playTasks(playbackTasks,
                    repeatListener);
        }
    }

    /**
     * Returns null when the session has no section for the current page, and the player UI is
     * updated only with a found section.
     */
    private ChapterSection resolvePlaybackPosition()
    {
        EditSession currentPage = this.getCurrentPage();
        BibleNavigator bibleNavigator = this.getSession();
        ChapterSection playbackSection =
                bibleNavigator.findSection(
                        this.getBook(),
                        this.getCurrentBookModel(),
                        currentPage);
        if (playbackSection != null)
        {
            this.getPlayerUi().setSection(playbackSection);
        }

        return playbackSection;
    }

    /**
     * Nothing is refreshed without a seek bar, a book model or an active player. A missing player
     * counts as OFF.
     */
    private void refreshPlaybackState() {
        ChapterSection chapterSection = this.getCurrentSection();
        BookModel bookInfo = chapterSection.getBookModel();
        PlayerHolder player = this.getPlayer();
        ActivityState mediaState = player != null ?
                player.getState() : ActivityState.OFF;
        if (this.seekBar != null && bookInfo != null &&
                mediaState != ActivityState.OFF) {
            if (this.isEditable() && BookModel.isPictureStoryModel(
                    bookInfo)) {
                this.handleFileFound(chapterSection);
            } else {
                this.updateProgressBar(chapterSection);
            }
        }
    }

    static void setDragOffset2(AudioFragment fragment, float offset) {
        fragment.dragOffset2 = offset;
    }

    static boolean callCanNavigateTo(AudioFragment fragment, int pageNum) {
        return fragment.canNavigateTo(pageNum);
    }

    /**
     * The configured percent is the second pane's share, and 0 means 50. For example, 30 gives the
     * primary pager weight 0.7 and the secondary 0.3.
     */
    private void setupDualPane(BookModel book1, BookModel book2, LinearLayout page) {

        String sizename = this.isPortrait() ? "size-portrait" : "size-landscape";
        int percent = this.getAppSettings().getLayoutSettings().getLayout(
                LayoutMode.TWO_PANE).getProperties().getInt(sizename);
        percent = percent == 0 ? 50 : percent;
        float originalFirst = (float) (percent/100.0);
        primaryPager = createPager(page, 1.0f - originalFirst);
        pageOverlay = new View(this.getActivity());
        int lineWidth = this.getAppSettings().getIntProperty(
                "ui.pane-separator-line", "width");
        lineWidth = (lineWidth <= 0) ? PAN_SEPARATOR_LINE_DEFAULT_WIDTH :
                lineWidth;
        int width = this.isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT :
                this.toPx(lineWidth);
        int height = this.isPortrait() ? this.toPx(lineWidth) :
                ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams lineLayout =
                new LinearLayout.LayoutParams(width, height);

        pageOverlay.setLayoutParams(lineLayout);
        // The separator line is added after the primary pager and before the secondary, so it sits
        // between them in the layout.
        page.addView(pageOverlay);
        // contentFrame must already exist, since the separator handles are added to it.
        this.createPaneSeparators();
        primaryPager.setSizeChangedListener(this);
        secondaryPager = createPager(page, originalFirst);

        // Runs once, after the next layout pass.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the seek bar is refreshed only
                        // once, after the panes get their sizes.
                        AudioFragment.removeGlobalLayoutListener(
                                AudioFragment.getOverlayFrame(AudioFragment.this), this);
                        AudioFragment.refreshSeekBar(AudioFragment.this);
                    }
                });

        audioModel = this.createAdapter(
                this.getBook(),
                this.getChapterIndex(book1), 0
        );
        this.setupPager(primaryPager, audioModel, book1);
        this.attachFirstPageListener();

        secondaryAudioModel = this.createAdapter(this.getSecondBook(),
                this.getChapterIndex(book2), 1);
        this.setupPager(secondaryPager, secondaryAudioModel, book2);
        this.attachSecondPageListener();
    }

    /**
     * Picture-story books play every chapter and page recording in sequence; others play only the
     * current chapter.
     */
    private void startSessionForLayout(VideoDownloadTask playerWithListener) {
        if (BookModel.isPictureStoryModel(getCurrentSection().getBookModel())) {
            this.startRepeatSessions(playerWithListener);
        }
        else {
            this.startSingleSession(playerWithListener);
        }
    }


    private PageTimer createSlideTransition() {
            return new PageTimer(TransitionType.SLIDE);
    }

    private boolean isPrimaryTimerActive()
    {
        return this.audioPanel != null &&
                this.audioPanel.isRunning();
    }


    private void propagatePaused(boolean on)
    {
        ChapterFragment chapter = this.getChapterFragment();
        if (chapter != null)
        {
            chapter.setAudioPaused(on);
        }
    }

    private void updateElapsedTime(long milliseconds)
    {
        if (this.seekValue != null)
        {
            String durationString = this.formatTime(milliseconds);
            this.seekValue.setText(durationString);
        }
    }

    static void setLastSeekMillis(AudioFragment fragment, long millis) {
        fragment.lastSeekMillis = millis;
    }

    static boolean callCanAdvanceTo(AudioFragment fragment, int pageNum) {
        return fragment.canAdvanceTo(pageNum);
    }

    private boolean isControlClickable() {
        return this.playbackController != null &&
                this.playbackController.isClickable();
    }

}
